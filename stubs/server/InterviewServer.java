// Stand-in for the interview server, which can't be had here: a small HTTPS server on the JDK
// alone. It serves the interview configs of DATA_DIR/interviews.json, stores uploaded answers in
// DATA_DIR/uploads/, and appends created records and logged events to DATA_DIR/records.txt and
// DATA_DIR/events.txt. Its key pair is made with keytool into target/stub-server.p12 when missing.
//
//   java stubs/server/InterviewServer.java PORT DATA_DIR
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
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
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InterviewServer {

    public static final Path KEY_STORE = Paths.get("target", "stub-server.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Interview server on https://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpsServer start(int port, Path dataDir) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            int status;
            try {
                status = handle(exchange, dataDir);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.getParent());
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub-server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE.toString(), "-storepass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE.toFile())) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** Answers one request and gives its status; a 200 is sent here, any other by the caller. */
    private static int handle(HttpExchange exchange, Path dataDir) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Path uploads = dataDir.resolve("uploads");

        if (method.equals("GET") && path.equals("/vidresponse-interview")) {
            String config = interviews(dataDir).get(form(exchange.getRequestURI().getRawQuery()).get("id"));
            if (config == null) {
                return 404;
            }
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return 200;
        }
        if (method.equals("PUT") && path.startsWith("/uploads/")) {
            Path file = uploads.resolve(path.substring("/uploads/".length())).normalize();
            if (!file.startsWith(uploads) || file.equals(uploads)) {
                return 404;
            }
            Files.createDirectories(file.getParent());
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return ok(exchange);
        }
        if (method.equals("POST") && path.equals("/vidresponse-create")) {
            Map<String, String> fields = form(body(exchange));
            String key = fields.get("key");
            Path file = key == null ? uploads : dataDir.resolve(key).normalize();
            if (!interviews(dataDir).containsKey(fields.get("id")) || !file.startsWith(uploads)
                    || !Files.isRegularFile(file)) {
                return 404;
            }
            append(dataDir.resolve("records.txt"), "file_name=" + fields.get("file_name") + " key=" + key + " id=" + fields.get("id"));
            return ok(exchange);
        }
        if (method.equals("POST") && path.equals("/vidresponse-logging")) {
            Map<String, String> fields = form(body(exchange));
            append(dataDir.resolve("events.txt"), fields.get("id") + " " + fields.get("event_code") + " " + fields.get("timestamp"));
            return ok(exchange);
        }
        return 404;
    }

    private static int ok(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        return 200;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static synchronized void append(Path file, String line) throws IOException {
        Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Decodes an application/x-www-form-urlencoded text (a body or a query). */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Splits interviews.json's top-level object into each id's config, kept as JSON text. */
    static Map<String, String> interviews(Path dataDir) throws IOException {
        Map<String, String> configs = new HashMap<>();
        File file = dataDir.resolve("interviews.json").toFile();
        if (!file.exists()) {
            return configs;
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int i = json.indexOf('{') + 1;
        while (true) {
            int keyStart = json.indexOf('"', i);
            if (keyStart < 0) {
                break;
            }
            int keyEnd = endOfString(json, keyStart);
            String id = json.substring(keyStart + 1, keyEnd);
            int valueStart = json.indexOf('{', keyEnd);
            int depth = 0;
            int j = valueStart;
            do {
                char c = json.charAt(j);
                if (c == '"') {
                    j = endOfString(json, j);
                } else if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                }
                j++;
            } while (depth > 0);
            configs.put(id, json.substring(valueStart, j));
            i = j;
        }
        return configs;
    }

    /** The index of the quote that closes the string opened at start. */
    private static int endOfString(String json, int start) {
        int j = start + 1;
        while (json.charAt(j) != '"') {
            j += (json.charAt(j) == '\\') ? 2 : 1;
        }
        return j;
    }
}
