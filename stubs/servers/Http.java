// Shared plumbing of the stand-in servers in this folder (JDK HttpServer on 127.0.0.1, an ephemeral port): it
// stands in for no outside service itself.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class Http {

    private static final SecureRandom random = new SecureRandom();

    private Http() {
    }

    /**
     * One stand-in server: its paths and handlers, started (once) on 127.0.0.1 and stopped on demand. One that keeps
     * its port takes on a restart the port it had before, falling back to any free one.
     */
    static final class Server {
        private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        private final boolean keepPort;
        private HttpServer server;
        private int lastPort = 0;

        Server(boolean keepPort) {
            this.keepPort = keepPort;
        }

        Server serve(String path, HttpHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        /** Starts the server (once) and gives its base URL. */
        synchronized String start() throws IOException {
            if (server == null) {
                try {
                    server = create(lastPort);
                } catch (BindException e) {
                    server = create(0);
                }
                if (keepPort) {
                    lastPort = server.getAddress().getPort();
                }
                handlers.forEach(server::createContext);
                server.start();
            }
            return baseUrl(server);
        }

        synchronized void stop() {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
    }

    /** A server on 127.0.0.1; port 0 takes any free port. */
    private static HttpServer create(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        return server;
    }

    private static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A string of random decimal digits, for codes, ids and numbers. */
    static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The query parameters and, for a form-encoded body, its fields. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseInto(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseInto(params, new String(readBody(exchange), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void parseInto(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // -1 tells HttpServer there is no body (204, 302).
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a flat JSON object from name/value pairs; values are strings, numbers, booleans or null. */
    static String object(Object... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) {
                json.append(',');
            }
            json.append(quote((String) namesAndValues[i])).append(':');
            Object value = namesAndValues[i + 1];
            if (value == null || value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else if (value instanceof RawJson) {
                json.append(((RawJson) value).json);
            } else {
                json.append(quote(value.toString()));
            }
        }
        return json.append('}').toString();
    }

    /** JSON text put into an object as it is. */
    static final class RawJson {
        final String json;

        RawJson(String json) {
            this.json = json;
        }
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"':
                    quoted.append("\\\"");
                    break;
                case '\\':
                    quoted.append("\\\\");
                    break;
                default:
                    if (c < 0x20) {
                        quoted.append(String.format("\\u%04x", (int) c));
                    } else {
                        quoted.append(c);
                    }
            }
        }
        return quoted.append('"').toString();
    }
}
