/*
 * Stand-in for the marketing API server (saveReferer.json, savePurchaseLog.json, isChnlMbr.json).
 * It runs on 127.0.0.1 and is reached as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort),
 * since the SDK's addresses are fixed. It decrypts each "param" with the SDK's own key, keeps what
 * each device sent, and answers {"code":...,"message":...} from it.
 */
package standin;

import com.milevo.marketing.sdk.AESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MarketingServer {

    /** What one device has sent. */
    public static class Device {
        public volatile String referrer;
        public volatile String userKey;
        public final Map<String, Map<String, String>> purchases = new ConcurrentHashMap<>();
    }

    private final HttpServer server;
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Each decrypted request: its path and fields, in order of arrival. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public MarketingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/marketing/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Routes this JVM's plain HTTP requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String answer;
        Map<String, String> fields = body.startsWith("param=") ? decrypt(body.substring(6)) : null;
        if (fields == null) {
            answer = "{\"code\":400,\"message\":\"param can't be read\"}";
        } else {
            requests.add(path + " " + fields);
            answer = answer(path, fields);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String path, Map<String, String> fields) {
        String deviceId = fields.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return "{\"code\":400,\"message\":\"deviceId missing\"}";
        }
        Device device = devices.computeIfAbsent(deviceId, id -> new Device());
        if (path.endsWith("/saveReferer.json")) {
            if (!fields.containsKey("referer")) {
                return "{\"code\":400,\"message\":\"referer missing\"}";
            }
            device.referrer = fields.get("referer");
            if (fields.containsKey("userKey")) {
                device.userKey = fields.get("userKey");
                return "{\"code\":200,\"message\":\"userKey " + device.userKey + " saved\"}";
            }
            return "{\"code\":200,\"message\":\"referer saved\"}";
        }
        if (path.endsWith("/savePurchaseLog.json")) {
            String orderNo = fields.get("orderNo");
            if (orderNo == null || orderNo.isEmpty()) {
                return "{\"code\":400,\"message\":\"orderNo missing\"}";
            }
            device.purchases.put(orderNo, fields);
            return "{\"code\":200,\"message\":\"order " + orderNo + " saved\"}";
        }
        if (path.endsWith("/isChnlMbr.json")) {
            boolean member = device.referrer != null && device.referrer.contains("issue_TS");
            return "{\"code\":200,\"message\":\"" + (member ? "campaign user" : "not a campaign user")
                    + "\",\"result\":" + member + "}";
        }
        return "{\"code\":404,\"message\":\"unknown api " + path + "\"}";
    }

    /** The form fields of an encrypted param, or null when it can't be decrypted. */
    private static Map<String, String> decrypt(String param) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret("KEY"), "AES"),
                    new IvParameterSpec(secret("IV")));
            String plain = new String(cipher.doFinal(Base64.getUrlDecoder().decode(param.trim())),
                    StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : plain.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    /** The key material the server shares with the SDK's AESUtil. */
    private static byte[] secret(String name) throws ReflectiveOperationException {
        Field field = AESUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return (byte[]) field.get(null);
    }
}
