/*
 * Stand-in for the push network's lookup and push servers, on 127.0.0.1 (two ephemeral ports). It
 * speaks the push protocol with the client's packet frames (com.nhn.nni.library.AesPacket):
 * lookup (3400 -> 3401 with the push server's address), connect (3585 -> 36353 with a connection
 * id), the RSA -> AES key exchange (3595 -> 35357 with a fresh session key encrypted under the
 * client's public key and written as an unsigned number; 3566 -> 36359, after which both sides
 * encrypt), subscribe (3587 -> 36355) and unsubscribe (3588 -> 36356) of target ids, pushes
 * (3589) to subscribed targets with their acks (36357), client pings (2129 -> 34897), and its own
 * health checks (2128 -> 34896) and keep-alives (36357). A test can make subscribes fail and can
 * close the connections.
 */
package standin;

import com.nhn.nni.library.AesPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one daemon thread per accepted socket, reading frames as a 4-byte length, a flag byte (1
 * means encrypted) and length minus one body bytes, opened with the connection's current key. Any
 * read or handling error drops that connection from the list, and commands it does not know are
 * ignored. Keys switch only after 36359 is sent, so that reply still goes plain. A subscribe
 * checks the failure countdown first, then the connection id (result 2 on a mismatch). Each target
 * maps to the connection that last subscribed it, unsubscribes always answer 0, and pushed event
 * ids count up from 1001.
 */
public final class PushServer {

    /** One client connection and its session key. */
    private final class Connection {
        final Socket socket;
        final String connectionId = UUID.randomUUID().toString();
        volatile byte[] key;
        volatile String pendingKey;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(JSONObject packet) throws Exception {
            byte[] activeKey = key;
            sent.add(packet.getInt("command") + (activeKey != null ? " encrypted" : " plain"));
            OutputStream out = socket.getOutputStream();
            out.write(AesPacket.frame(packet.toString().getBytes(StandardCharsets.UTF_8), activeKey));
            out.flush();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final ServerSocket lookup;
    private final ServerSocket push;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final AtomicInteger eventIds = new AtomicInteger(1000);
    private final AtomicInteger failingSubscribes = new AtomicInteger();
    private volatile int failCode;

    /** Each packet received, as "command plain|encrypted", in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Each packet sent, as "command plain|encrypted", in order. */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** The subscribed target ids and their service ids. */
    public final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    /** The acknowledged push events' ids. */
    public final List<String> acks = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> targets = new ConcurrentHashMap<>();

    public PushServer() throws IOException {
        lookup = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        push = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        accept(lookup);
        accept(push);
    }

    public int lookupPort() {
        return lookup.getLocalPort();
    }

    public int pushPort() {
        return push.getLocalPort();
    }

    /** The next count subscribes are refused with the result code. */
    public void failSubscribes(int count, int code) {
        failCode = code;
        failingSubscribes.set(count);
    }

    /** Pushes a message to a subscribed target; false when the target has no connection. */
    public boolean push(String targetId, String sender, String message) throws Exception {
        Connection connection = targets.get(targetId);
        if (connection == null || connection.socket.isClosed()) {
            return false;
        }
        JSONArray event = new JSONArray().put(1).put(String.valueOf(eventIds.incrementAndGet()))
                .put(subscriptions.get(targetId)).put(0).put(sender).put(message);
        connection.send(packet(3589, 0).put("parameter", new JSONArray().put(event)));
        return true;
    }

    /** Asks every connected client for a health-check answer. */
    public void healthCheck() throws Exception {
        for (Connection connection : connections) {
            connection.send(packet(2128, 0));
        }
    }

    /** Closes every client connection, as a server restart would. */
    public void closeConnections() throws IOException {
        for (Connection connection : connections) {
            connection.socket.close();
        }
        connections.clear();
    }

    public void stop() throws IOException {
        closeConnections();
        lookup.close();
        push.close();
    }

    private void accept(final ServerSocket server) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Connection connection = new Connection(server.accept());
                    connections.add(connection);
                    Thread reader = new Thread(() -> serve(connection), "push-server-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-server-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                int length = in.readInt();
                byte flag = in.readByte();
                byte[] body = new byte[length - 1];
                in.readFully(body);
                JSONObject packet = new JSONObject(new String(AesPacket.open(flag, body, connection.key),
                        StandardCharsets.UTF_8));
                received.add(packet.getInt("command") + (flag == 1 ? " encrypted" : " plain"));
                answer(connection, packet);
            }
        } catch (Exception e) {
            connections.remove(connection);
        }
    }

    private static JSONObject packet(int command, int transId) throws Exception {
        return new JSONObject().put("command", command).put("transid", transId);
    }

    private void answer(Connection connection, JSONObject request) throws Exception {
        int transId = request.optInt("transid");
        JSONArray parameter = request.optJSONArray("parameter");
        switch (request.getInt("command")) {
        case 3400:
            connection.send(packet(3401, transId)
                    .put("parameter", new JSONArray().put(0).put("127.0.0.1").put(pushPort())));
            break;
        case 3585:
            connection.send(packet(36353, transId).put("parameter", new JSONArray().put(0).put(connection.connectionId)));
            break;
        case 3595:
            int radix = request.getInt("radix");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(request.getString("mod"), radix), new BigInteger(request.getString("exp"), radix)));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
            }
            connection.pendingKey = key.toString();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = rsa.doFinal(key.toString().getBytes(StandardCharsets.UTF_8));
            connection.send(packet(35357, transId).put("key", new BigInteger(1, encrypted).toString(radix)).put("radix", radix));
            break;
        case 3566:
            connection.send(packet(36359, transId));
            connection.key = connection.pendingKey.getBytes(StandardCharsets.UTF_8);
            break;
        case 3587:
            int result = 0;
            if (failingSubscribes.getAndUpdate(count -> Math.max(count - 1, 0)) > 0) {
                result = failCode;
            } else if (!connection.connectionId.equals(parameter.getString(3))) {
                result = 2;
            } else {
                JSONArray services = parameter.getJSONArray(4);
                for (int i = 0; i < services.length(); i++) {
                    subscriptions.put(services.getJSONArray(i).getString(0), services.getJSONArray(i).getString(1));
                    targets.put(services.getJSONArray(i).getString(0), connection);
                }
            }
            connection.send(packet(36355, transId).put("parameter", new JSONArray().put(result)));
            break;
        case 3588:
            JSONArray removed = parameter.getJSONArray(4);
            for (int i = 0; i < removed.length(); i++) {
                subscriptions.remove(removed.getJSONArray(i).getString(0));
                targets.remove(removed.getJSONArray(i).getString(0));
            }
            connection.send(packet(36356, transId).put("parameter", new JSONArray().put(0)));
            break;
        case 36357:
            acks.add(parameter.getString(1));
            break;
        case 2129:
            connection.send(packet(34897, transId));
            break;
        default:
            break;
        }
    }
}
