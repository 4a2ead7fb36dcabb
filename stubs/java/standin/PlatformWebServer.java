/*
 * Stand-in for the platform's web APIs, on 127.0.0.1: the member auth check (GET
 * auth/check?memberId=..). Starting it puts its addresses into the launching information that
 * standin.PlatformServer gives; its answers come from PlatformServer's members.
 */
package standin;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformWebServer {

    private final HttpServer server;
    /** The requests received, as path and query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PlatformWebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/check", this::checkAuth);
        server.start();
        PlatformServer.launchingInfo.put(LncInfoManager.KEY_CHECK_AUTH_URL, url() + "auth/check");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void checkAuth(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        PlatformServer.Member member = PlatformServer.memberById(query(exchange).get("memberId"));
        if (member == null) {
            answer(exchange, "{\"statusCode\":404,\"statusMsg\":\"unknown member\"}");
            return;
        }
        answer(exchange, "{\"statusCode\":0,\"lastAuthDt\":\""
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(member.lastSignIn))
                + "\",\"isAuthTarget\":\"" + (member.authTarget ? "Y" : "N") + "\"}");
    }
}
