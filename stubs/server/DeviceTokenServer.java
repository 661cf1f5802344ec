/*
 * Stand-in for the portal's device-token API (https://portal.service-app.example/api/device-tokens),
 * which can't be had here. Written from the calls of the app's DeviceTokenApiClient; JDK only.
 *
 *   java stubs/server/DeviceTokenServer.java KEYSTORE.p12 STOREPASS [PORT]
 *
 * Serves HTTPS on 127.0.0.1 (port 443 unless given) with the key store's self-signed certificate.
 * POST stores the registration {token, platform, deviceId} under its bearer and answers 201; DELETE with
 * the same body removes it (200, or 404 if it was not held); a missing or non-JWT bearer answers 401; a
 * body without those fields answers 400. Each request and what is held afterwards are printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceTokenServer {
    private static final Pattern JWT = Pattern.compile("eyJ[A-Za-z0-9_-]+\\.eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    /** Registrations by FCM token. */
    private static final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/device-tokens", DeviceTokenServer::handle);
        server.start();
        System.out.println("listening on https://127.0.0.1:" + port + "/api/device-tokens");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";

        int status;
        String answer;
        Map<String, String> registration = new LinkedHashMap<>();
        for (String field : new String[] {"token", "platform", "deviceId"}) {
            String value = stringField(body, field);
            if (value != null && !value.isEmpty()) registration.put(field, value);
        }
        if (!"POST".equals(method) && !"DELETE".equals(method)) {
            status = 405;
            answer = "{\"error\":\"method not allowed\"}";
        } else if (!JWT.matcher(bearer).matches()) {
            status = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else if (registration.size() < 3) {
            status = 400;
            answer = "{\"error\":\"token, platform and deviceId are required\"}";
        } else if ("POST".equals(method)) {
            registration.put("bearer", bearer);
            registrations.put(registration.get("token"), registration);
            status = 201;
            answer = "{\"registered\":true}";
        } else if (registrations.remove(registration.get("token")) != null) {
            status = 200;
            answer = "{\"deleted\":true}";
        } else {
            status = 404;
            answer = "{\"error\":\"not registered\"}";
        }

        System.out.println(method + " " + exchange.getRequestURI() + " " + body + " -> " + status);
        System.out.println("holds " + registrations.values());
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of "name" in a flat JSON object, with its escapes undone, or null. */
    private static String stringField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }
}
