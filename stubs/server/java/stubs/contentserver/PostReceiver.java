/*
 * Stand-in for the maker's endpoints that the app posts to: the crash-report endpoint (the Sentry
 * DSN of the settings, /api/PROJECT/store/) and the reader-submission upload (UGC_WEBSERVICE_URL).
 * Not the real services: it keeps each POST that it receives (path, headers, body; a gzipped body
 * is unpacked) and answers 200 with a small JSON body.
 */
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class PostReceiver {
    /** One received POST. */
    public static final class Post {
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Post(String path, Map<String, List<String>> headers, byte[] body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** The body as UTF-8 text. */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final List<Post> posts = new CopyOnWriteArrayList<>();

    /** The paths it answers: the crash-report endpoint of the sample DSN and the submission upload. */
    private static final String[] PATHS = {"/api/", "/ugc/"};

    /** Takes a POST to one of its paths (and answers it); returns false for any other request. */
    public boolean handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean mine = false;
        for (String prefix : PATHS) {
            mine |= path.startsWith(prefix);
        }
        // Any POST under these prefixes gets 200 with no check of auth header or project key,
        // unlike Sentry, which refuses a store request lacking a valid key.
        if (!"POST".equals(exchange.getRequestMethod()) || !mine) {
            return false;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        posts.add(new Post(path, exchange.getRequestHeaders(), body));
        byte[] answer = ("{\"id\": \"" + UUID.randomUUID().toString().replace("-", "") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        return true;
    }

    /** The POSTs received so far whose path starts with the prefix, oldest first. */
    public List<Post> postsTo(String pathPrefix) {
        List<Post> matching = new ArrayList<>();
        for (Post post : posts) {
            if (post.path.startsWith(pathPrefix)) {
                matching.add(post);
            }
        }
        return matching;
    }
}
