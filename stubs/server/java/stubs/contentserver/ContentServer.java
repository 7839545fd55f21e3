/*
 * Stand-in for the app's content server (settings, content and image indexes, article feeds,
 * article templates, web pages, images). Not the real server: a small JDK HTTP server on loopback
 * that serves the files of its data folder.
 *
 * Data folder: the system property mln.stubs.data, default stubs/server/data (relative to the
 * working directory). Data files are plain JSON; a request for x.gz is answered with x.json,
 * gzipped on the fly. In .json, .html, .xml (VAST) and .m3u/.pls (playlists) files the placeholder {{BASE}} is replaced with the
 * server's own base URL (http://127.0.0.1:PORT), so every address it serves points back at it, and
 * {{HOST}} with the host and port of its HTTPS listener (127.0.0.1:HTTPS_PORT), for settings that
 * hold a host to which the app adds https:// (PUSH_DOMAIN, the hosts of CHANNEL_CONFIG).
 * A path without an extension that names no file is answered with the .json file of that name
 * (e.g. /weather/v1/channels/ID/conditions from weather/v1/channels/ID/conditions.json); query
 * parameters are not read. Other files (.png, .wav media) are served as they are; a path with no file gives 404.
 *
 * Weather: the weather service of the ADVANCED_WEATHER_SERVICE setting is answered from
 * weather/v1/channels/ID/{conditions,alerts,daily}.json, weather channels by id
 * (/v1/wx/channels/ID) from v1/wx/channels/ID.json, and a map point (/weather/v1/location?lat=&lon=,
 * the radar's severe-weather tap) with the nearest channel's name and alerts.
 * Radar images (the WEATHER_RADAR_* settings): radar/static.png, severe.png, animated.gif, and
 * radar/tile.png for every tile (/radar/tiles/Z/X/Y.png).
 *
 * Weather channel discovery: /v1/wx/channels/geo?lat=&lon= answers every channel of v1/wx/channels,
 * nearest first; /v1/wx/channels/search?q= those whose name holds q (any case).
 * Topic order: /v1/topics/APP/order from v1/topics/APP/order.json.
 * Tester login: /MlnApps/auth_app_list/json_gzip/username:USER/password:HASH answers
 * MlnApps/auth_app_list/USER/HASH.json gzipped (no file for that user and password hash: 404).
 * Push devices: /v2/apps/APP/devices/UUID?token=...&pushEnabled=&topics=a,b&channels=c,d keeps that
 * device's record (its query parameters, topics and channels as lists) for as long as the server
 * runs and answers it as JSON; the same path without a token answers the kept record (404 if none).
 *
 * HTTPS: the same files and state are served on a second free loopback port (httpsPort()) with the
 * self-signed certificate of tls/stub-server.p12 (for 127.0.0.1, password stubpass). Only the JVMs
 * that start the stand-in trust it, through tls/stub-trust.p12 (the surefire argLine sets
 * javax.net.ssl.trustStore).
 *
 * Ad servers (Adagogo, MLN_ADAGOGO_URL_4 of the settings): /ads/adagogo/TYPE answers ads/adagogo/TYPE.json
 * (TYPE is the Adagogo ad type id; no file, no fill); /ads/track/... (impressions, clicks, ad
 * metrics) answers {}. Every /ads/ request is kept in adRequests.
 *
 * Start: ContentServer.start(0) (a free port), or from the command line with the port as argument.
 * Point the app at it with the system property mln.content.server = baseUrl().
 */
package stubs.contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    private static final String PLACEHOLDER = "{{BASE}}";
    private static final String HOST_PLACEHOLDER = "{{HOST}}";

    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ExecutorService executor;
    private final Path root;
    /** Push devices by "APP/UUID": the last record each sent. */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** The POSTs received (crash reports, reader submissions); see PostReceiver. */
    public final PostReceiver posts = new PostReceiver();
    /** The requests to the ad servers (/ads/: ads, and impressions, clicks and metrics under /ads/track/), in order. */
    public final List<String> adRequests = new CopyOnWriteArrayList<>();

    private ContentServer(HttpServer server, HttpsServer httpsServer, ExecutorService executor, Path root) {
        this.server = server;
        this.httpsServer = httpsServer;
        this.executor = executor;
        this.root = root;
    }

    public static ContentServer start(int port) throws IOException {
        Path root = Paths.get(System.getProperty("mln.stubs.data", "stubs/server/data")).toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(root.resolveSibling("tls/stub-server.p12"))));
        ExecutorService executor = Executors.newCachedThreadPool();
        ContentServer contentServer = new ContentServer(server, httpsServer, executor, root);
        for (HttpServer listener : new HttpServer[] {server, httpsServer}) {
            listener.createContext("/", contentServer::handle);
            listener.setExecutor(executor);
            listener.start();
        }
        return contentServer;
    }

    private static SSLContext sslContext(Path keystore) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load " + keystore, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int httpsPort() {
        return httpsServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (posts.handle(exchange)) return;
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] segments = path.split("/");
            if (path.startsWith("/ads/")) {
                adRequests.add(exchange.getRequestURI().toString());
                if (path.startsWith("/ads/track/")) {
                    send(exchange, 200, "{}");
                    return;
                }
            }
            if (path.equals("/v1/wx/channels/geo") || path.equals("/v1/wx/channels/search")) {
                send(exchange, 200, GSON.toJson(channels(query)));
                return;
            } else if (path.equals("/weather/v1/location")) {
                send(exchange, 200, GSON.toJson(location(query)));
                return;
            } else if (segments.length == 6 && path.startsWith("/MlnApps/auth_app_list/json_gzip/username:")
                    && segments[5].startsWith("password:")) {
                path = "/MlnApps/auth_app_list/" + segments[4].substring(9) + "/" + segments[5].substring(9) + ".gz";
            } else if (path.startsWith("/radar/tiles/")) {
                path = "/radar/tile.png";
            } else if (segments.length == 6 && path.startsWith("/v2/apps/") && "devices".equals(segments[4])) {
                String device = segments[3] + "/" + segments[5];
                if (query.containsKey("token")) {
                    devices.put(device, record(query));
                }
                JsonObject record = devices.get(device);
                send(exchange, record == null ? 404 : 200, record == null ? "{}" : GSON.toJson(record));
                return;
            }
            boolean gzip = path.endsWith(".gz");
            Path file = root.resolve("." + (gzip ? path.substring(0, path.length() - 3) + ".json" : path)).normalize();
            if (!Files.isRegularFile(file) && !file.getFileName().toString().contains(".")) {
                file = file.resolveSibling(file.getFileName() + ".json");
            }
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            byte[] body = Files.readAllBytes(file);
            if (name.endsWith(".json") || name.endsWith(".html") || name.endsWith(".xml")
                    || name.endsWith(".m3u") || name.endsWith(".pls")) {
                body = new String(body, StandardCharsets.UTF_8).replace(PLACEHOLDER, baseUrl())
                        .replace(HOST_PLACEHOLDER, "127.0.0.1:" + httpsPort()).getBytes(StandardCharsets.UTF_8);
            }
            if (gzip) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                    out.write(body);
                }
                body = packed.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Type", gzip ? "application/gzip" : contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A push device's record: its query parameters, with topics and channels as lists of ids. */
    private static JsonObject record(Map<String, String> query) {
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getKey().equals("topics") || entry.getKey().equals("channels")) {
                JsonArray ids = new JsonArray();
                Arrays.stream(entry.getValue().split(",")).filter(id -> !id.isEmpty()).forEach(ids::add);
                record.add(entry.getKey(), ids);
            } else {
                record.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return record;
    }

    /** The weather channels of v1/wx/channels: those whose name holds q, or all nearest lat/lon first. */
    private JsonArray channels(Map<String, String> query) throws IOException {
        List<JsonObject> channels = new ArrayList<>();
        try (Stream<Path> files = Files.list(root.resolve("v1/wx/channels"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                channels.add(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            }
        }
        JsonArray answer = new JsonArray();
        if (query.containsKey("q")) {
            String name = query.get("q").toLowerCase(Locale.ROOT);
            channels.stream().filter(c -> c.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name))
                    .forEach(answer::add);
        } else {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            channels.stream().sorted(Comparator.comparingDouble(c -> Math.hypot(
                    c.get("latitude").getAsDouble() - lat, c.get("longitude").getAsDouble() - lon)))
                    .forEach(answer::add);
        }
        return answer;
    }

    /** The weather at a map point: the nearest channel's name and its alerts. */
    private JsonObject location(Map<String, String> query) throws IOException {
        JsonObject nearest = channels(query).get(0).getAsJsonObject();
        Path alerts = root.resolve("weather/v1/channels/" + nearest.get("id").getAsString() + "/alerts.json");
        JsonObject answer = new JsonObject();
        answer.add("name", nearest.get("name"));
        answer.add("alerts", Files.isRegularFile(alerts) ? JsonParser.parseString(Files.readString(alerts)) : new JsonArray());
        return answer;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl() + " (HTTPS on port " + server.httpsPort() + ")");
    }
}
