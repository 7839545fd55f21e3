/*
 * Stand-in for the app's content server (settings, content and image indexes, article feeds,
 * article templates, web pages, images). Not the real server: a small JDK HTTP server on loopback
 * that serves the files of its data folder.
 *
 * Data folder: the system property mln.stubs.data, default stubs/server/data (relative to the
 * working directory). Data files are plain JSON; a request for x.gz is answered with x.json,
 * gzipped on the fly. In .json and .html files the placeholder {{BASE}} is replaced with the
 * server's own base URL (http://127.0.0.1:PORT), so every address it serves points back at it, and
 * {{HOST}} with its host and port (127.0.0.1:PORT), for settings that hold a host rather than a URL.
 * A path without an extension that names no file is answered with the .json file of that name
 * (e.g. /weather/v1/channels/ID/conditions from weather/v1/channels/ID/conditions.json); query
 * parameters are not read. Other files (.png) are served as they are; a path with no file gives 404.
 *
 * Weather: the weather service of the ADVANCED_WEATHER_SERVICE setting is answered from
 * weather/v1/channels/ID/{conditions,alerts,daily}.json, weather channels by id
 * (/v1/wx/channels/ID) from v1/wx/channels/ID.json.
 *
 * Start: ContentServer.start(0) (a free port), or from the command line with the port as argument.
 * Point the app at it with the system property mln.content.server = baseUrl().
 */
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class ContentServer {
    private static final String PLACEHOLDER = "{{BASE}}";
    private static final String HOST_PLACEHOLDER = "{{HOST}}";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path root;
    /** The POSTs received (crash reports, reader submissions); see PostReceiver. */
    public final PostReceiver posts = new PostReceiver();

    private ContentServer(HttpServer server, ExecutorService executor, Path root) {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    public static ContentServer start(int port) throws IOException {
        Path root = Paths.get(System.getProperty("mln.stubs.data", "stubs/server/data")).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        ContentServer contentServer = new ContentServer(server, executor, root);
        server.createContext("/", contentServer::handle);
        server.setExecutor(executor);
        server.start();
        return contentServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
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
            if (name.endsWith(".json") || name.endsWith(".html")) {
                body = new String(body, StandardCharsets.UTF_8).replace(PLACEHOLDER, baseUrl())
                        .replace(HOST_PLACEHOLDER, "127.0.0.1:" + port()).getBytes(StandardCharsets.UTF_8);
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

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
