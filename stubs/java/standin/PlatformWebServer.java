/*
 * Stand-in for the platform's web APIs, on 127.0.0.1: the member auth check (GET
 * auth/check?memberId=..) and the token login (GET tokenLogin.nhn?snsCd=..&snsClientId=..&snsToken=..),
 * which checks an access token of Facebook or Google against standin.SignInServices and answers
 * with a platform access token for the account. An account that must agree to the terms first is
 * sent to the agreement page (agree?account=..), which hands the platform token back to the login
 * screen as hsp://oauth?... Starting it puts its addresses into the launching information that
 * standin.PlatformServer gives.
 */
package standin;

import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformWebServer {

    private final HttpServer server;
    /** The requests received, as path and query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Accounts ("facebook:<id>") that must agree to the terms before their next token login. */
    public final Set<String> agreementRequired = ConcurrentHashMap.newKeySet();

    public PlatformWebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/check", this::checkAuth);
        server.createContext("/tokenLogin.nhn", this::tokenLogin);
        server.createContext("/agree", this::agree);
        server.start();
        PlatformServer.launchingInfo.put(LncInfoManager.KEY_CHECK_AUTH_URL, url() + "auth/check");
        Map<String, Object> loginUrls = new HashMap<>();
        loginUrls.put("toastLoginUrl", url());
        PlatformServer.launchingInfo.put(LncInfoManager.KEY_LOGIN_URL, loginUrls);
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

    private void tokenLogin(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = query(exchange);
        String service = query.get("snsCd");
        @SuppressWarnings("unchecked")
        Map<String, LncIdpInfo> idps = (Map<String, LncIdpInfo>) PlatformServer.launchingInfo.get(LncInfoManager.KEY_IDP_INFO);
        LncIdpInfo idp = service == null ? null : idps.get(service);
        String accountId = service == null ? null : SignInServices.accountIdOf(service, query.get("snsToken"));
        if (idp == null || !idp.getId().equals(query.get("snsClientId")) || accountId == null) {
            answer(exchange, "{\"errorType\":\"fail\",\"errorMessage\":\"invalid " + service + " token\"}");
            return;
        }
        String account = service + ":" + accountId;
        if (agreementRequired.contains(account)) {
            answer(exchange, "{\"errorType\":\"REDIRECT\",\"redirectURL\":\"" + url() + "agree?account="
                    + URLEncoder.encode(account, StandardCharsets.UTF_8) + "\"}");
            return;
        }
        answer(exchange, "{\"errorType\":\"success\",\"access_token\":\"" + PlatformServer.issueToken(account)
                + "\",\"access_token_secret\":\"" + UUID.randomUUID() + "\",\"expires_in\":\"3600\"}");
    }

    /** The agreement page: agreeing sends the page to hsp://oauth with the account's platform token. */
    private void agree(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String account = query(exchange).get("account");
        if (account == null || !agreementRequired.remove(account)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Location", "hsp://oauth?access_token=" + PlatformServer.issueToken(account)
                + "&access_token_secret=" + UUID.randomUUID() + "&expires_in=3600");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
