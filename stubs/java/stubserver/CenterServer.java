/*
 * Stand-in for the servers the SDK talks to, none of which can be had: the center service, the
 * stats collector, the HTTPDNS services and the WebRTC edge. One small server on this machine
 * (HTTPS on 127.0.0.1:443, plain HTTP on 127.0.0.1:80), answering from stubs/catalog.json. The
 * code's host names reach it through stubs/hosts (-Djdk.net.hosts.file), its certificate through
 * stubs/server.p12 as the trust store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CenterServer {
    public static final String DIR = "stubs/";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static CenterServer running;

    public final JsonObject catalog;
    /** Every telemetry event the stats collector took, in order. */
    public final List<JsonObject> stats = new CopyOnWriteArrayList<>();
    /** The URL of every offer the edge took. */
    public final List<String> offers = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    private CenterServer() throws IOException {
        catalog = JsonParser.parseString(Files.readString(Paths.get(DIR + "catalog.json"))).getAsJsonObject();
    }

    public static synchronized CenterServer start() {
        if (running == null) try {
            CenterServer server = new CenterServer();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "server.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer s : new HttpServer[]{https, http}) {
                s.createContext("/", server::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "center-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            running = server;
        } catch (Exception e) {
            throw new IllegalStateException("center server", e);
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/video/getVideoPlayUrl")) {
                reply(exchange, 200, found("video", query.get("videoId"), catalog.getAsJsonObject("videos"), null));
            } else if (path.endsWith("/room/getLiveStreamV2")) {
                List<String> kinds = Arrays.asList(String.valueOf(query.get("vfList")).split(","));
                reply(exchange, 200, found("room", query.get("roomId"), catalog.getAsJsonObject("rooms"), kinds));
            } else if (path.endsWith("/config/client_parameter_sdk")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("code", 0);
                answer.addProperty("data", catalog.getAsJsonObject("settings").toString());
                reply(exchange, 200, answer.toString());
            } else if (path.endsWith("/httpdns/clouddns")) {
                reply(exchange, 200, InetAddress.getByName(query.get("ws_domain")).getHostAddress());
            } else if (path.equals("/a.gif")) {
                JsonObject event = JsonParser.parseString(body).getAsJsonObject();
                stats.add(event);
                JsonObject what = event.getAsJsonObject("what_reserve");
                System.out.println("stats " + event.get("event_type").getAsString() + " what_en="
                        + what.get("what_en").getAsString() + " what_seq=" + what.get("what_seq").getAsString());
                reply(exchange, 200, "ok");
            } else if (exchange.getRequestMethod().equals("POST")) {
                edge(exchange, path, body);
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, e.toString());
        }
    }

    /** The catalog entry as the center serves it, with its own clock; a non-zero code for an unknown id. */
    private String found(String kind, String id, JsonObject entries, List<String> kinds) {
        JsonObject answer = new JsonObject();
        if (id == null || !entries.has(id)) {
            answer.addProperty("code", 40004);
            answer.addProperty("msg", kind + " not found: " + id);
            return answer.toString();
        }
        JsonObject data = entries.getAsJsonObject(id).deepCopy();
        long offset = catalog.getAsJsonObject("settings").get("clockOffsetMs").getAsLong();
        data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() + offset));
        if (kinds != null) {
            JsonArray lines = new JsonArray();
            for (JsonElement line : data.getAsJsonArray("playUrls")) {
                if (kinds.contains(line.getAsJsonObject().get("vf").getAsString())) {
                    lines.add(line);
                }
            }
            data.add("playUrls", lines);
        }
        answer.addProperty("code", 0);
        answer.addProperty("msg", "success");
        answer.add("data", data);
        return answer.toString();
    }

    /**
     * The WebRTC edge: an SDP offer POSTed to a catalog stream gets an answer that sends each
     * offered medium from this machine. Reached by name over HTTPS, or by address over HTTP with
     * the host name as the first part of the path.
     */
    private void edge(HttpExchange exchange, String path, String offer) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = host.matches("[\\d.]+") ? path.substring(1) : host + path;
        offers.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + path);
        System.out.println("edge offer " + offers.get(offers.size() - 1));
        JsonObject stream = catalog.getAsJsonObject("streams").getAsJsonObject(key);
        if (stream == null) {
            reply(exchange, 404, "stream not found: " + key);
            return;
        }
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong())
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String ufrag = Long.toHexString(random.nextLong());
        int media = 0;
        for (String section : offer.split("(?=m=)")) {
            if (!section.startsWith("m=")) {
                continue;
            }
            media++;
            String[] m = section.split("\r?\n")[0].split(" ");
            answer.append(m[0]).append(" 9 ").append(m[2]).append(' ').append(m[3])
                    .append("\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:").append(ufrag).append("\r\na=sendonly\r\n");
            if (m[0].equals("m=video")) {
                answer.append("a=framesize:").append(m[3]).append(' ').append(stream.get("width").getAsInt())
                        .append('-').append(stream.get("height").getAsInt()).append("\r\na=framerate:")
                        .append(stream.get("fps").getAsInt()).append("\r\n");
            }
            answer.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(40000 + random.nextInt(10000))
                    .append(" typ host\r\n");
        }
        if (media == 0) {
            reply(exchange, 400, "offer has no media");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/sdp");
        reply(exchange, 201, answer.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
