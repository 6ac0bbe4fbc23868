/*
 * Stand-in for the ad server that the ad SDK (jp.synotia.sdk) talks to: a small local HTTP server
 * on 127.0.0.1 (an ephemeral port), built on the JDK's com.sun.net.httpserver. It serves the
 * widget's images (generated solid PNGs) and page and the offer page, checks the HMAC-SHA256
 * signature of video finish and cancel reports with the app's secret, records them, and answers
 * with JSON.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AdServer {
    private final String mAppKey;
    private final String mSecret;
    private final HttpServer mServer;
    private final List<Map<String, String>> mReports = new ArrayList<Map<String, String>>();

    /** Starts the server for the app with this key and secret. */
    public AdServer(String appKey, String secret) throws IOException {
        mAppKey = appKey;
        mSecret = secret;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL, ending with '/'. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The accepted reports, oldest first; each holds its parameters and "report" (finish or cancel). */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(mReports);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        try {
            switch (path) {
            case "/widget/background.png":
                send(ex, 200, "image/png", png(300, 400, 0xFF3366CC));
                break;
            case "/widget/close.png":
                send(ex, 200, "image/png", png(44, 44, 0xFFCC3333));
                break;
            case "/widget":
                String browse = URLEncoder.encode(url() + "offer?guid=" + query.get("guid"), "UTF-8");
                send(ex, 200, "text/html", html("Widget",
                        "<a href=\"open-offer:\">Offers</a><br><a href=\"open-browser:?url=" + browse
                        + "\">Open in browser</a><br><a href=\"market://details?id=app\">Store</a>"));
                break;
            case "/offer":
                send(ex, 200, "text/html", html("Offers for " + query.get("guid"),
                        "Detail: " + query.get("detail") + "<br>Videos finished: " + count("finish", query.get("guid"), null)));
                break;
            case "/video/finish":
            case "/video/cancel":
                report(ex, path.substring("/video/".length()));
                break;
            default:
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                break;
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private void report(HttpExchange ex, String name) throws Exception {
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
        String signature = form.remove("signature");
        if (!"POST".equals(ex.getRequestMethod()) || !mAppKey.equals(form.get("app_key"))
                || !sign(form).equals(signature)) {
            send(ex, 401, "application/json", new JSONObject().put("error", "bad signature").toString().getBytes("UTF-8"));
            return;
        }
        form.put("report", name);
        synchronized (this) {
            mReports.add(form);
        }
        JSONObject answer = new JSONObject().put("video_id", form.get("video_id")).put("guid", form.get("guid"));
        if (name.equals("finish")) {
            answer.put("completed", true).put("finish_count", count("finish", form.get("guid"), form.get("video_id")));
        } else {
            answer.put("position", form.get("position")).put("duration", form.get("duration"));
        }
        send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }

    private synchronized int count(String report, String guid, String videoId) {
        int n = 0;
        for (Map<String, String> r : mReports) {
            if (report.equals(r.get("report")) && String.valueOf(guid).equals(r.get("guid"))
                    && (videoId == null || videoId.equals(r.get("video_id")))) {
                n++;
            }
        }
        return n;
    }

    /** Hex HMAC-SHA256 with the secret over the parameters sorted by name, "k1=v1&k2=v2". */
    private String sign(Map<String, String> params) throws Exception {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            data.append(data.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mSecret.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> map = new TreeMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] html(String title, String body) throws IOException {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>").getBytes("UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
