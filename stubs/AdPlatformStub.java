/*
 * Stand-in for the ad platform: the ad server (http://ads.example/v2/request), the event report
 * endpoint (http://report.example/sdk_report), its trackers and its video, logo and APK files.
 * A plain local HTTP server on 127.0.0.1, not the real service: it answers an ad request from its
 * own small inventory (stubs/inventory.tsv), serves generated file bytes and records what it gets.
 *
 * Standalone, from the project root: java stubs/AdPlatformStub.java [port] [inventory file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class AdPlatformStub {

    private static final Pattern SLOT_ID = Pattern.compile("\"slot_id\":\"([^\"]*)\"");

    private final Map<String, String> inventory = new HashMap<String, String>();
    private final List<String> adRequests = new CopyOnWriteArrayList<String>();
    private final List<String> pings = new CopyOnWriteArrayList<String>();
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    private AdPlatformStub(int port, String inventoryFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(inventoryFile), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (!line.startsWith("#") && tab > 0) {
                inventory.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts the server on the port (0: any free one) with the inventory at stubs/inventory.tsv. */
    public static AdPlatformStub start(int port) throws IOException {
        return new AdPlatformStub(port, "stubs/inventory.tsv");
    }

    public static void main(String[] args) throws IOException {
        AdPlatformStub stub = new AdPlatformStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/inventory.tsv");
        System.out.println(stub.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> adRequests() {
        return adRequests;
    }

    public List<String> pings() {
        return pings;
    }

    public List<String> uploads() {
        return uploads;
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] file = path.startsWith("/files/") ? file(path.substring(7)) : null;
        if (post && path.equals("/v2/request")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            adRequests.add(body);
            Matcher matcher = SLOT_ID.matcher(body);
            String slotId = matcher.find() ? matcher.group(1) : "";
            String ad = inventory.get(slotId);
            if (ad == null) {
                send(exchange, 200, "application/json", "{\"code\":40004,\"msg\":\"unknown slot " + slotId + "\"}");
            } else {
                ad = ad.replace("{base}", base()).replace("{uuid}", UUID.randomUUID().toString());
                send(exchange, 200, "application/json", "{\"code\":0,\"msg\":\"ok\",\"bid\":[" + ad + "]}");
            }
        } else if (post && path.equals("/sdk_report")) {
            byte[] json = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
            uploads.add(new String(json, StandardCharsets.UTF_8));
            send(exchange, 200, "text/plain", "ok");
        } else if (path.startsWith("/track/")) {
            pings.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
        } else if (file != null) {
            String type = path.endsWith(".mp4") ? "video/mp4"
                    : path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
            send(exchange, 200, type, file);
        } else if (path.equals("/landing.html")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Reward Game</h1>"
                    + "<p><a href=\"market://details?id=com.example.rewardgame\">Open in the app store</a></p>"
                    + "<p><a href=\"" + base() + "/files/app.apk\">Download the APK</a></p></body></html>");
        } else if (path.equals("/recorded")) {
            send(exchange, 200, "text/plain; charset=utf-8", "ad requests:\n" + lines(adRequests)
                    + "\npings:\n" + lines(pings) + "\nuploads:\n" + lines(uploads));
        } else {
            send(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    /** The generated bytes of a served file; null for an unknown name. */
    private static byte[] file(String name) throws IOException {
        if (name.equals("video.mp4")) {
            return pattern(50000);
        } else if (name.equals("app.apk")) {
            return pattern(100000);
        } else if (name.equals("logo.png") || name.equals("logo")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                image.setRGB(i % 64, i / 64, 0xFF8800);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        return null;
    }

    private static byte[] pattern(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 256);
        }
        return bytes;
    }

    private static String lines(List<String> list) {
        StringBuilder text = new StringBuilder();
        for (String item : list) {
            text.append("  ").append(item).append('\n');
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
