/*
 * Stand-in for the analytics SDK's servers, on 127.0.0.1: promotion polling (POST promotion),
 * the impression report (POST exec), the toast promotion's info (POST toast) and the event log
 * (POST analytics, a URL-encoded JSON body). It answers from the campaigns a run or test gives
 * it, serves their images (GET images/<name>, as application/octet-stream) and landing pages, and
 * records every request it receives. configureSettings() points the SDK's Settings at it.
 */
package standin;

import com.pridalio.android.analytics.common.config.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every promotion or toast poll with status 200 and a list built from all current
 * campaigns: icon campaigns go only to the toast path, every other campaign only to the promotion
 * path, and a body that is not JSON gets an empty list but is not recorded. Impression reports and
 * events answer result 0 when their body parses and 1 otherwise. Any image name gets a 60 by 80
 * PNG of one colour derived from the name's hash, and any landing path gets the same page. Only
 * the image answer sets a Content-Type header.
 */
public final class PromotionServer {

    /** A campaign: a popup or banner promotion for an adspace, or the toast promotion's icon. */
    public static final class Campaign {
        public final int promoId;
        public final String adspace;
        public final String impressionType;
        /** "start" makes showing it complete the mission customKey|customValue. */
        public String missionType = "";
        public String customKey = "";
        public long customValue;
        /** "y": the user may hide it (for a day when repeatOptionText is "1"); "n": shown once. */
        public String isRepeatImpression = "y";
        public String repeatOptionText = "1";
        public String promoDateEnd = "2099-12-31 23:59:59";
        public long modifiedTime = 1;

        public Campaign(int promoId, String adspace, String impressionType) {
            this.promoId = promoId;
            this.adspace = adspace;
            this.impressionType = impressionType;
        }
    }

    private final HttpServer server;
    public final List<Campaign> campaigns = new CopyOnWriteArrayList<>();
    public final List<JSONObject> polls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> impressions = new CopyOnWriteArrayList<>();
    public final List<JSONObject> toastRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<String> images = new CopyOnWriteArrayList<>();

    public PromotionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/promotion", exchange -> answer(exchange, promotions(read(exchange, polls), false)));
        server.createContext("/toast", exchange -> answer(exchange, promotions(read(exchange, toastRequests), true)));
        server.createContext("/exec", exchange -> {
            JSONObject request = read(exchange, impressions);
            answer(exchange, "{\"result\":" + (request == null ? 1 : 0) + "}");
        });
        server.createContext("/analytics", exchange -> {
            JSONObject event = read(exchange, events);
            answer(exchange, "{\"result\":" + (event == null ? 1 : 0) + "}");
        });
        server.createContext("/images/", this::image);
        server.createContext("/landing/", exchange -> answer(exchange, "<html><body>promotion</body></html>"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void configureSettings() {
        Settings settings = Settings.getInstance();
        settings.setValueForKey("promotionHost", url() + "promotion");
        settings.setValueForKey("promotionExecHost", url() + "exec");
        settings.setValueForKey("toastPromotionInfoHost", url() + "toast");
        settings.setValueForKey("analyticsHost", url() + "analytics");
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads a request's JSON body (URL-encoded for the event log) and records it; null if unreadable. */
    private static JSONObject read(HttpExchange exchange, List<JSONObject> records) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getPath().startsWith("/analytics")) {
            body = URLDecoder.decode(body, StandardCharsets.UTF_8);
        }
        try {
            JSONObject json = new JSONObject(body);
            records.add(json);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private String promotions(JSONObject request, boolean icons) {
        JSONArray list = new JSONArray();
        try {
            if (request != null) {
                for (Campaign campaign : campaigns) {
                    if ("icon".equals(campaign.impressionType) == icons) {
                        list.put(render(campaign));
                    }
                }
            }
            return new JSONObject().put("userType", 10).put("promotionList", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A campaign as the polling answer lists it. */
    public JSONObject render(Campaign c) throws JSONException {
        String images = url() + "images/" + c.promoId;
        return new JSONObject().put("dataType", "promo").put("promoId", c.promoId).put("campaignId", 100 + c.promoId)
                .put("type", "image").put("name", "promotion " + c.promoId).put("impressionType", c.impressionType)
                .put("frameType", "none").put("frameImgUrl", "").put("closeType", "button")
                .put("closeImgUrl", images + "-close").put("portraitImgUrl", images + "-portrait")
                .put("landscapeImgurl", images + "-landscape").put("startupImgUrl", images + "-button")
                .put("landingUrl", url() + "landing/" + c.promoId).put("modifiedTime", c.modifiedTime)
                .put("missionType", c.missionType).put("customKey", c.customKey).put("customValue", c.customValue)
                .put("promoDateEnd", c.promoDateEnd).put("targetPackageName", "")
                .put("isRepeatImpression", c.isRepeatImpression).put("repeatOptionColor", "white")
                .put("repeatOptionText", c.repeatOptionText).put("adspaceList", new JSONArray().put(c.adspace))
                .put("impressionPosition", new JSONObject().put("width", 300).put("height", 400)
                        .put("portImgHorizontalRatio", 0.8).put("landImgHorizontalRatio", 0.5)
                        .put("margin", 0.05).put("marginType", "bottom"));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        images.add(name);
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int color = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 80; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
