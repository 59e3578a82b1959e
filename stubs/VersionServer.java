/*
 * Stand-in for the site's version service, which can't be had here: it answers
 * GET /api/app-version/check?version=X over HTTPS on this machine for portal.example,
 * updates.example and academy.example (the build's hosts file and certificate point the JVM here).
 * A version that is not dotted numbers gets 400, any other path 404.
 * Its settings are system properties, read on every request: stub.min_version and
 * stub.latest_version (default 1.0.0), stub.download_link and stub.message (default empty).
 * Alone: java -Dstub.keystore=target/stub.p12 stubs/VersionServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VersionServer {
    private static final String PATH = "/api/app-version/check";

    public static HttpsServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        tls.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", VersionServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String version = "";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("version=")) version = pair.substring(8);
        }
        String min = System.getProperty("stub.min_version", "1.0.0");
        String latest = System.getProperty("stub.latest_version", "1.0.0");
        int status = 200;
        String body;
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            status = 404;
            body = "{\"success\":false,\"message\":\"not found\"}";
        } else if (!version.matches("\\d+(\\.\\d+)*")) {
            status = 400;
            body = "{\"success\":false,\"message\":\"invalid version\"}";
        } else {
            body = "{\"success\":true,\"min_version\":" + quote(min)
                + ",\"latest_version\":" + quote(latest)
                + ",\"force_update\":" + (compare(version, min) < 0)
                + ",\"needs_update\":" + (compare(version, latest) < 0)
                + ",\"download_link\":" + quote(System.getProperty("stub.download_link", ""))
                + ",\"message\":" + quote(System.getProperty("stub.message", "")) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("version stand-in on https://127.0.0.1:" + port + PATH);
    }
}
