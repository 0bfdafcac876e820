/*
 * Stand-in for the attendance server (jm.attendance.example, and app.attendance.example for the
 * app download), which can't be had here. It is not part of the kiosk. Run from the project folder
 * with the JDK alone:  java stubs/AttendanceServer.java PORT [VERSION] [AD]
 *   VERSION: the newest app version it announces (default 1.0, the app's own);
 *   AD: "2" makes the ad the web page u, anything else the image a1 (default 1).
 * The kiosk uses it as its HTTP proxy, so requests arrive with absolute URIs naming those hosts.
 * Pupils come from stubs/roster.txt (card number, name); bound devices and swipes live in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AttendanceServer {
    static final String API = "jm.attendance.example";
    static final String SCHOOL = "启航实验学校";
    static final Map<String, String> roster = new HashMap<>();
    static final Set<String> bound = ConcurrentHashMap.newKeySet();
    static final Map<String, Integer> swipes = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static String version;
    static String ad;
    static Path photos;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        version = args.length > 1 ? args[1] : "1.0";
        ad = args.length > 2 ? args[2] : "1";
        for (String line : Files.readAllLines(Paths.get("stubs", "roster.txt"))) {
            String[] pupil = line.trim().split("\\s+", 2);
            if (pupil.length == 2) {
                roster.put(pupil[0], pupil[1]);
            }
        }
        files.put(API + "/a1.png", png(new Color(0xF5, 0x9E, 0x0B), 320, 180));
        files.put(API + "/a3.png", png(new Color(0x16, 0xA3, 0x4A), 320, 100));
        files.put(API + "/ad.html", ("<html><body><h1>" + SCHOOL + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        files.put(API + "/r.mp3", silence(38));
        files.put(API + "/r1.mp3", silence(76));
        files.put("app.attendance.example/jxt.apk", ("kiosk app " + version).getBytes(StandardCharsets.UTF_8));
        photos = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "attendance-photos"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AttendanceServer::handle);
        server.start();
        System.out.println("attendance server on 127.0.0.1:" + port + ", version " + version + ", ad " + ad
                + ", " + roster.size() + " pupils, photos in " + photos);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " http://" + host + exchange.getRequestURI().getRawPath()
                + (query.isEmpty() ? "" : " " + query));
        String device = query.get("o");
        if (host.equals(API) && path.equals("/index.php") && "init".equals(query.get("t"))) {
            System.out.println("  init from " + device + " (" + body.get("v") + ", app " + body.get("av") + ")");
            send(exchange, 200, "application/json; charset=utf-8", json(!bound.contains(device) ? "{\"code\":\"0\"}"
                    : "{\"code\":\"1\",\"n\":\"" + SCHOOL + "\",\"v\":\"" + version + "\",\"p\":\"" + ad
                    + "\",\"u\":\"" + url("ad.html") + "\",\"a1\":\"" + url("a1.png") + "\",\"a3\":\"" + url("a3.png")
                    + "\",\"r\":\"" + url("r.mp3") + "\",\"r1\":\"" + url("r1.mp3") + "\"}"));
        } else if (host.equals(API) && path.equals("/index.php") && "card".equals(query.get("t"))) {
            send(exchange, 200, "application/json; charset=utf-8", json(card(device, body.get("cid"), body.get("pic"))));
        } else if (host.equals(API) && path.equals("/wx_oauth.php") && query.get("n") != null) {
            bound.add(query.get("n"));
            System.out.println("  bound " + query.get("n"));
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body>设备 " + query.get("n") + " 已绑定到 "
                    + SCHOOL + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (files.containsKey(host + path)) {
            send(exchange, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream",
                    files.get(host + path));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String card(String device, String cid, String pic) throws IOException {
        if (!bound.contains(device)) {
            return "{\"code\":\"2\"}";
        }
        String name = roster.get(cid);
        if (name == null) {
            System.out.println("  card " + cid + " from " + device + ": not on the roster");
            return "{\"code\":\"0\",\"msg\":\"卡号" + cid + "未登记\"}";
        }
        int swipe = swipes.merge(cid, 1, Integer::sum);
        byte[] photo = Base64.getMimeDecoder().decode(pic == null ? "" : pic);
        Path file = photos.resolve(cid + "-" + swipe + ".jpg");
        Files.write(file, photo);
        System.out.println("  card " + cid + " (" + name + ") from " + device + ", photo " + photo.length
                + " bytes in " + file);
        return "{\"code\":\"1\",\"n\":\"" + name + "\",\"g\":\"" + (swipe % 2 == 1 ? "1" : "2") + "\"}";
    }

    static String url(String file) {
        return "http://" + API + "/" + file;
    }

    static byte[] json(String reply) {
        System.out.println("  -> " + reply);
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A plain one-colour placeholder image. */
    static byte[] png(Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Silent MP3: frames of MPEG-1 layer III, 128 kbit/s, 44.1 kHz (417 bytes, about 26 ms each). */
    static byte[] silence(int frames) {
        byte[] mp3 = new byte[417 * frames];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
        }
        return mp3;
    }
}
