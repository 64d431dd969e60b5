/*
 * Stands in for the Home server, which can't be had here: a single-file program on the JDK alone.
 *   java stubs/HomeServer.java <folder> <port>
 * It makes a self-signed certificate for localhost and 127.0.0.1 with keytool, serves HTTPS on
 * 127.0.0.1:<port> and prints the endpoint, the certificate pin and a fresh session. Under
 * /api/v1/ every request needs "Authorization: Bearer <session>". The folder is the store: GET
 * answers the file at <folder><path> with an ETag of its bytes, PUT, POST and PATCH write the body
 * there and answer it back, DELETE removes it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HomeServer {
    public static void main(String[] args) throws Exception {
        var root = Path.of(args[0]).toAbsolutePath().normalize();
        var port = Integer.parseInt(args[1]);
        var random = new SecureRandom();
        var secret = new byte[32];
        random.nextBytes(secret);
        var password = HexFormat.of().formatHex(secret).toCharArray();
        var keys = Files.createTempDirectory("home-server").resolve("home.p12");
        var keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "home", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", new String(password)
        ).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        var store = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(keys.toFile())) {
            store.load(input, password);
        }
        var factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        random.nextBytes(secret);
        var session = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root, session);
            } catch (Exception error) {
                answer(exchange, 500, json("server error"));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ENDPOINT=https://localhost:" + port + "/");
        System.out.println("PIN=sha256:" + sha256(store.getCertificate("home").getEncoded()));
        System.out.println("SESSION=" + session);
    }

    private static void serve(HttpExchange exchange, Path root, String session) throws Exception {
        var path = exchange.getRequestURI().getPath();
        var file = root.resolve(path.substring(1)).normalize();
        var method = exchange.getRequestMethod();
        if (!path.startsWith("/api/v1/") || !file.startsWith(root)) {
            answer(exchange, 404, json("not found"));
        } else if (!("Bearer " + session).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, json("unauthorized"));
        } else if (method.equals("PUT") || method.equals("POST") || method.equals("PATCH")) {
            var body = exchange.getRequestBody().readAllBytes();
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            answer(exchange, 200, body);
        } else if (!method.equals("GET") && !method.equals("DELETE")) {
            answer(exchange, 405, json("method not allowed"));
        } else if (!Files.isRegularFile(file)) {
            answer(exchange, 404, json("not found"));
        } else if (method.equals("DELETE")) {
            Files.delete(file);
            exchange.sendResponseHeaders(204, -1);
        } else {
            var body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("ETag", "\"" + sha256(body) + "\"");
            answer(exchange, 200, body);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Hex SHA-256: the certificate pin and the ETag of a stored document. */
    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] json(String error) {
        return ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
