// Stand-in for the app's server (config, server message, contact form, purchase check, cross-promotion catalogue, media and tracking), on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET serves the files of its folder. POST /contact, /coins and /gpcp/track take form fields
 * (application/x-www-form-urlencoded); each message is kept in memory (received) and appended to
 * contact.log, coins.log or track.log in the log folder. A purchase check is always refused.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final File root;
    private final File logDir;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    public StandInServer(int port, File root, File logDir) throws IOException {
        this.root = root.getCanonicalFile();
        this.logDir = logDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        post("/contact", "{\"status\":20000}");
        post("/coins", "{\"status\":\"refused\"}");
        post("/gpcp/track", "{\"status\":\"ok\"}");
        server.start();
    }

    public static StandInServer start(int port, File root) throws IOException {
        return new StandInServer(port, root, new File("target/stand-in-server"));
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The form fields of every POST received at this path, oldest first.
     */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = received.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(forms);
    }

    private void post(final String path, final String answer) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(path)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                keep(path, parseForm(body));
                send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private synchronized void keep(String path, Map<String, String> form) throws IOException {
        List<Map<String, String>> forms = received.get(path);
        if (forms == null) {
            forms = new ArrayList<>();
            received.put(path, forms);
        }
        forms.add(form);
        logDir.mkdirs();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try (Writer out = new FileWriter(new File(logDir, name + ".log"), StandardCharsets.UTF_8, true)) {
            out.write(form + "\n");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                || !file.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * java -cp target/classes stubserver.StandInServer [port] [folder]; Ctrl-C stops it.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/www");
        start(port, folder);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
