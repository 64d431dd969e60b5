/*
 * Sends HTTPS requests to a Home server and downloads its support bundles to a caller's stream.
 * The server address must be a bare origin, and its TLS leaf certificate must match a SHA-256 pin.
 * Every call first checks the endpoint, path, pin, method, headers and session, then builds a
 * fresh OkHttp client with a pinning trust manager and tears it down in a finally block. The
 * overloads that take a Context resolve the host through LocalHomeDns; the others use system DNS.
 * Responses must not be redirects, must be JSON and are capped in size.
 */
package com.obriria.admin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

final class PinnedHomeHttp {
    /**
     * Limit on the request body after UTF-8 encoding: 1,048,576 bytes.
     */
    static final int MAX_BODY = 1024 * 1024;
    /**
     * Response cap of 4,194,304 bytes, applied both to the declared Content-Length and to the
     * bytes actually read.
     */
    static final int MAX_RESPONSE = 4 * 1024 * 1024;
    /**
     * Support bundle cap of 67,108,864 bytes, kept as a long because it is compared with long
     * running totals.
     */
    static final long MAX_SUPPORT_BYTES = 64L * 1024L * 1024L;
    /**
     * Matched case-sensitively, so "get" is rejected while "GET" passes.
     */
    private static final Set<String> METHODS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE")
    ));
    /**
     * Holds the only header names a caller may pass. Names are lower-cased before lookup, so
     * "Content-Type" and "content-type" both match.
     */
    private static final Set<String> HEADERS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "accept",
                    "content-type",
                    "accept-language",
                    "if-match",
                    "if-none-match",
                    "idempotency-key",
                    "x-obriria-setup-token"
            )
    ));

    static URI endpoint(String value) throws Exception {
        URI uri = new URI(value);
        if (
                !"https".equals(uri.getScheme())
                        || uri.getHost() == null
                        || uri.getRawUserInfo() != null
                        || uri.getRawQuery() != null
                        || uri.getRawFragment() != null
                        || !"/".equals(uri.getRawPath())
                        || uri.getPort() == 0
                        || uri.getPort() > 65_535
                        || !value.equals(uri.getScheme() + "://" + uri.getRawAuthority() + "/")
        ) {
            throw new IllegalArgumentException("Invalid Home endpoint");
        }
        return uri;
    }
    /**
     * Expects "sha256:" followed by 64 lowercase hex digits. Each loop step turns one pair after
     * the 7-character prefix into a byte: index 0 reads characters 7–8 and index 31 reads 69–70.
     * Uppercase hex fails the regex.
     */
    static byte[] fingerprint(String value) {
        if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid certificate pin");
        }
        byte[] output = new byte[32];
        for (var index = 0; index < output.length; ++index) {
            output[index] = (byte) Integer.parseInt(value.substring(7 + index * 2, 9 + index * 2), 16);
        }
        return output;
    }
    static URI requestUri(URI home, String path) throws Exception {
        if (
                path == null
                        || path.length() > 8_192
                        || !path.startsWith("/api/v1/")
                        || path.indexOf('\\') >= 0
                        || path.toLowerCase(Locale.ROOT).matches(".*%(2e|2f|5c|00|25).*")
        ) {
            throw new IllegalArgumentException("Invalid Home path");
        }
        var relative = new URI(path);
        if (
                relative.isAbsolute()
                        || relative.getRawAuthority() != null
                        || relative.getRawFragment() != null
        ) {
            throw new IllegalArgumentException("Invalid Home path");
        }
        // getPath is decoded, so this check sees the segments as the server would. Any "." or ".."
        // segment is rejected.
        for (var segment : relative.getPath().split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid Home path");
            }
        }
        var resolved = home.resolve(relative);
        // Because the path always starts with "/", resolving it keeps the home authority. This
        // check confirms that before the URI is used.
        if (
                !home.getRawAuthority().equals(resolved.getRawAuthority())
                        || !"https".equals(resolved.getScheme())
        ) {
            throw new IllegalArgumentException("Invalid Home origin");
        }
        return resolved;
    }
    /**
     * Resolves the host with system DNS only.
     */
    static Reply request(
            String endpoint,
            String fingerprint,
            String session,
            String path,
            String method,
            Map<String, String> headers,
            String body
    ) throws Exception {
        return request(
                Dns.SYSTEM, endpoint, fingerprint, session, path, method, headers, body
        );
    }
    /**
     * Resolves the host through a local resolver built from the Android context. The endpoint is
     * parsed once here and again inside the main overload.
     */
    static Reply request(
            Context context,
            String endpoint,
            String fingerprint,
            String session,
            String path,
            String method,
            Map<String, String> headers,
            String body
    ) throws Exception {
        return request(
                localDns(context, endpoint),
                endpoint,
                fingerprint,
                session,
                path,
                method,
                headers,
                body
        );
    }
    /**
     * All validation runs before any client is built, so bad input never opens a connection.
     */
    static Reply request(
            Dns dns,
            String endpoint,
            String fingerprint,
            String session,
            String path,
            String method,
            Map<String, String> headers,
            String body
    ) throws Exception {
        var home = endpoint(endpoint);
        var target = requestUri(home, path);
        var expected = fingerprint(fingerprint);
        if (!METHODS.contains(method)) throw new IllegalArgumentException("Invalid method");
        var data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        if (data != null && data.length > MAX_BODY) {
            throw new IllegalArgumentException("Request too large");
        }
        // headers must be non-null, because calling entrySet on null throws NullPointerException.
        // An empty map is fine.
        for (var entry : headers.entrySet()) {
            var name = entry.getKey().toLowerCase(Locale.ROOT);
            var value = entry.getValue();
            if (
                    !HEADERS.contains(name)
                            || value == null
                            || value.length() > 2_048
                            || value.indexOf('\r') >= 0
                            || value.indexOf('\n') >= 0
                            || ((name.equals("content-type") || name.equals("accept"))
                            && !value.equals("application/json"))
                            || (name.equals("x-obriria-setup-token") && !value.matches("[a-f0-9]{64}"))
            ) {
                throw new IllegalArgumentException("Header is SDK governed");
            }
        }
        // A null session sends the request without Authorization. A non-null session must be
        // exactly 43 characters from the base64url alphabet.
        if (session != null && !session.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid session");
        }
        // The whole call, from connect through body read, is limited to 20 seconds.
        var client = client(expected, 20, dns);
        try {
            var requestBody = data == null
                    ? null
                    : RequestBody.create(data, MediaType.get("application/json"));
            // OkHttp refuses POST, PUT and PATCH without a body. When body is null, these get an
            // empty body with no media type.
            if (
                    requestBody == null
                            && (method.equals("POST")
                            || method.equals("PUT")
                            || method.equals("PATCH"))
            ) {
                requestBody = RequestBody.create(new byte[0], null);
            }
            // Accept is set first, and a caller's "accept" replaces it through header(). Both can
            // only be application/json. Authorization is set last and is not in HEADERS, so a
            // caller cannot override it.
            var request = new Request.Builder()
                    .url(target.toURL())
                    .method(method, requestBody)
                    .header("Accept", "application/json");
            for (var entry : headers.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
            if (session != null) request.header("Authorization", "Bearer " + session);
            try (var response = client.newCall(request.build()).execute()) {
                var status = response.code();
                // The client never follows redirects, so any 3xx status reaches this point and is
                // rejected.
                if (status >= 300 && status < 400) {
                    throw new IllegalArgumentException("Redirects are unsupported");
                }
                var type = response.header("Content-Type");
                // Only the media type before ";" is compared, so "application/json; charset=utf-8"
                // passes. A 204 is exempt because it has no body.
                if (
                        status != 204
                                && (type == null
                                || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                ) {
                    throw new IllegalArgumentException("Expected a JSON response");
                }
                // Keys are lower-cased and kept in the order content-type, etag, retry-after.
                // Headers that are absent are left out.
                var output = new LinkedHashMap<String, String>();
                for (var name : Arrays.asList("Content-Type", "ETag", "Retry-After")) {
                    var value = response.header(name);
                    if (value != null) output.put(name.toLowerCase(Locale.ROOT), value);
                }
                var payload = response.body();
                // contentLength is -1 when unknown, which passes here. In that case only the
                // streaming check below applies.
                if (payload != null && payload.contentLength() > MAX_RESPONSE) {
                    throw new IllegalArgumentException("Response too large");
                }
                try (var input = payload == null ? null : payload.byteStream()) {
                    var buffer = new ByteArrayOutputStream();
                    if (input != null) {
                        var chunk = new byte[8_192];
                        for (int count; (count = input.read(chunk)) != -1; ) {
                            // Checked before writing, so the buffer never goes over the cap. For
                            // example, at 4,190,000 bytes a full 8,192-byte chunk would reach
                            // 4,198,192, which is more than 4,194,304, so the call throws.
                            if (buffer.size() + count > MAX_RESPONSE) {
                                throw new IllegalArgumentException("Response too large");
                            }
                            buffer.write(chunk, 0, count);
                        }
                    }
                    // With no body, the result is an empty string. Otherwise the bytes are decoded
                    // as UTF-8.
                    return new Reply(
                            status, output, buffer.toString(StandardCharsets.UTF_8.name())
                    );
                }
            }
        } finally {
            // Runs on success and on every exception, so each per-call client is always released.
            close(client);
        }
    }

    static final class Reply {
        final int status;
        final Map<String, String> headers;
        final String body;

        Reply(int status, Map<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Only accepts a lowercase hyphenated UUID whose version digit is 1–8 and whose variant digit
     * is 8, 9, a or b. The id is embedded as-is in a fixed path ending in "/content".
     */
    static String supportPath(String id) {
        if (id == null || !id.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"
        )) {
            throw new IllegalArgumentException("Invalid support bundle identifier");
        }
        return "/api/v1/admin/support-bundles/" + id + "/content";
    }
    static long downloadSupportBundle(
            String endpoint,
            String fingerprint,
            String session,
            String id,
            OutputStream output
    ) throws Exception {
        return downloadSupportBundle(
                Dns.SYSTEM, endpoint, fingerprint, session, id, output
        );
    }
    static long downloadSupportBundle(
            Context context,
            String endpoint,
            String fingerprint,
            String session,
            String id,
            OutputStream output
    ) throws Exception {
        return downloadSupportBundle(
                localDns(context, endpoint),
                endpoint,
                fingerprint,
                session,
                id,
                output
        );
    }
    /**
     * Unlike request, a session is mandatory here. The timeout is 120 seconds to allow for large
     * bundles.
     */
    private static long downloadSupportBundle(
            Dns dns,
            String endpoint,
            String fingerprint,
            String session,
            String id,
            OutputStream output
    ) throws Exception {
        // The generated path still goes through requestUri, so it gets the same traversal and
        // origin checks.
        var target = requestUri(endpoint(endpoint), supportPath(id));
        if (session == null || !session.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Session required");
        }
        var client = client(fingerprint(fingerprint), 120, dns);
        try {
            var request = new Request.Builder()
                    .url(target.toURL())
                    .get()
                    .header("Accept", "application/json")
                    .header("Accept-Encoding", "identity")
                    .header("Authorization", "Bearer " + session)
                    .build();
            try (var response = client.newCall(request).execute()) {
                var type = response.header("Content-Type");
                var payload = response.body();
                // Only status 200 with a JSON content type and a body is accepted. An unknown
                // length (-1) falls through to the counted copy.
                if (
                        response.code() != 200
                                || type == null
                                || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")
                                || payload == null
                                || payload.contentLength() > MAX_SUPPORT_BYTES
                ) {
                    throw new IllegalArgumentException("Support bundle response rejected");
                }
                // The total is updated before each write, so output never receives more than the
                // cap. Bytes already written before a throw stay in output. The caller owns
                // output, and it is not closed here.
                long total = 0L;
                try (var input = payload.byteStream()) {
                    var chunk = new byte[8_192];
                    for (int count; (count = input.read(chunk)) != -1; ) {
                        total += count;
                        if (total > MAX_SUPPORT_BYTES) {
                            throw new IllegalArgumentException("Support bundle too large");
                        }
                        output.write(chunk, 0, count);
                    }
                }
                // A stream that ends with zero bytes counts as a failure. Otherwise the number of
                // bytes copied is returned.
                if (total == 0L) throw new IllegalArgumentException("Empty support bundle");
                return total;
            }
        } finally {
            close(client);
        }
    }

    /**
     * Builds a new resolver chain for the endpoint host each time. The supplier delays creating
     * the AndroidNsdSession until the resolver asks for it.
     */
    private static Dns localDns(Context context, String endpoint) throws Exception {
        var host = endpoint(endpoint).getHost();
        return new LocalHomeDns(
                host,
                Dns.SYSTEM,
                new NsdHomeResolver(() -> new AndroidNsdSession(context))
        );
    }

    /**
     * Each call gets its own client with no cookies, cache, retries, redirects or proxy, and
     * 15-second connect, read and write timeouts. Without a proxy, the given Dns is what resolves
     * the Home host.
     */
    private static OkHttpClient client(
            byte[] expected,
            int wholeCallSeconds,
            Dns dns
    ) throws Exception {
        var context = SSLContext.getInstance("TLS");
        // Accepts only a valid leaf certificate whose SHA-256 digest matches the pin.
        var trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                throw new CertificateException("Client certificates are unsupported");
            }

            public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                try {
                    // The pin is compared with the SHA-256 of the leaf's DER encoding using
                    // MessageDigest.isEqual. Validity dates are checked only after the pin
                    // matches.
                    if (chain.length == 0
                            || !MessageDigest.isEqual(
                            expected,
                            MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())
                    )) {
                        throw new CertificateException("Certificate pin mismatch");
                    }
                    chain[0].checkValidity();
                } catch (CertificateException error) {
                    throw error;
                } catch (Exception error) {
                    throw new CertificateException("Certificate pin rejected");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers mean no client certificate is offered. Null randomness selects the
        // default source.
        context.init(null, new X509TrustManager[]{trust}, null);
        return new OkHttpClient.Builder()
                .dns(dns)
                .sslSocketFactory(context.getSocketFactory(), trust)
                .cookieJar(CookieJar.NO_COOKIES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .cache(null)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(wholeCallSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Removes pooled connections and shuts down the dispatcher executor. Without this, every
     * per-call client would leave both behind.
     */
    private static void close(OkHttpClient client) {
        client.connectionPool().evictAll();
        client.dispatcher().executorService().shutdown();
    }
}
