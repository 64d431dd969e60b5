/*
 * Tests PinnedHomeHttp against an HTTPS MockWebServer whose certificate is pinned by the SHA-256
 * of its encoded form. Before each test a new certificate for localhost, a new server and the
 * matching endpoint and pin are made. The tests cover what a request sends and what its reply
 * holds, copying a support bundle, input refused before any connection, a certificate that differs
 * from the pin, and replies refused for redirects, non-JSON, oversize or an empty bundle. The
 * static helpers serve, pin and json are also used by LocalHomeDnsTest.
 */
package com.obriria.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class PinnedHomeHttpTest {
    /**
     * This is 43 characters, the length of 32 bytes in unpadded URL-safe Base64. It is the same
     * form HomeServer prints, whereas "short" is refused below.
     */
    static final String SESSION = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";
    /**
     * A UUID-shaped bundle id; a path-like id such as "../../x" is refused.
     */
    static final String BUNDLE = "123e4567-e89b-42d3-a456-426614174000";

    private MockWebServer server;
    private String endpoint;
    private String pin;

    /** Starts an HTTPS MockWebServer on 127.0.0.1 whose certificate names the given host. */
    static MockWebServer serve(HeldCertificate certificate) throws Exception {
        var server = new MockWebServer();
        // The second argument false means the server does not act as a tunnel proxy.
        server.useHttps(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
                false
        );
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    static String pin(HeldCertificate certificate) throws Exception {
        // The pin hashes the whole DER certificate, not only its key. The result is lowercase hex
        // after "sha256:", which makes 7 + 64 = 71 characters; the uppercase form is refused
        // below.
        var digest = MessageDigest.getInstance("SHA-256").digest(certificate.certificate().getEncoded());
        return "sha256:" + HexFormat.of().formatHex(digest);
    }

    static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Before
    public void start() throws Exception {
        // The SAN matches the "localhost" host in the endpoint built just after.
        var certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = serve(certificate);
        endpoint = "https://localhost:" + server.getPort() + "/";
        pin = pin(certificate);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private PinnedHomeHttp.Reply get() throws Exception {
        return PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/status", "GET", Map.of(), null);
    }

    private long bundle() throws Exception {
        return PinnedHomeHttp.downloadSupportBundle(endpoint, pin, SESSION, BUNDLE, new ByteArrayOutputStream());
    }

    @Test
    public void requestSendsJsonAndReturnsTheReply() throws Exception {
        // Retry-After is set before ETag here, yet the reply's header names are expected
        // lowercased and in sorted order.
        server.enqueue(json(200, "{\"ok\":true}").setHeader("Retry-After", "5").setHeader("ETag", "\"v2\""));

        var reply = PinnedHomeHttp.request(
                endpoint, pin, SESSION, "/api/v1/devices/7", "PUT", Map.of("If-Match", "\"v1\""), "{\"name\":\"door\"}"
        );

        var received = server.takeRequest();
        assertEquals("PUT", received.getMethod());
        assertEquals("/api/v1/devices/7", received.getPath());
        assertEquals("Bearer " + SESSION, received.getHeader("Authorization"));
        assertEquals("application/json", received.getHeader("Accept"));
        assertEquals("\"v1\"", received.getHeader("If-Match"));
        assertEquals("{\"name\":\"door\"}", received.getBody().readUtf8());
        assertEquals(200, reply.status);
        assertEquals(List.of("content-type", "etag", "retry-after"), new ArrayList<>(reply.headers.keySet()));
        assertEquals("\"v2\"", reply.headers.get("etag"));
        assertEquals("5", reply.headers.get("retry-after"));
        assertEquals("{\"ok\":true}", reply.body);
    }

    @Test
    public void supportBundleIsCopiedToTheCallersStream() throws Exception {
        server.enqueue(json(200, "{\"logs\":[]}"));
        var output = new ByteArrayOutputStream();

        // Eleven is the byte length of {"logs":[]}, and the method returns the number of bytes
        // copied.
        assertEquals(11L, PinnedHomeHttp.downloadSupportBundle(endpoint, pin, SESSION, BUNDLE, output));

        assertEquals("{\"logs\":[]}", output.toString(StandardCharsets.UTF_8));
        var received = server.takeRequest();
        assertEquals("/api/v1/admin/support-bundles/" + BUNDLE + "/content", received.getPath());
        // Identity encoding means the bytes written to the stream are the body exactly as sent.
        assertEquals("identity", received.getHeader("Accept-Encoding"));
        assertEquals("Bearer " + SESSION, received.getHeader("Authorization"));
    }

    @Test
    public void badInputIsRefusedBeforeConnecting() {
        // In order, the cases are: an endpoint with a path, an http scheme, an /api/v2 path, a dot
        // segment, an encoded slash, an uppercase pin, a lowercase method, a Cookie header, an
        // overridden Accept, a short session, a traversal bundle id and a null session.
        var wrong = List.<ThrowingRunnable>of(
                () -> PinnedHomeHttp.request(endpoint + "api/", pin, SESSION, "/api/v1/status", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request("http://localhost/", pin, SESSION, "/api/v1/status", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v2/status", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/../admin", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/a%2Fb", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, "sha256:" + pin.substring(7).toUpperCase(), SESSION,
                        "/api/v1/status", "GET", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/status", "get", Map.of(), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/status", "GET", Map.of("Cookie", "a=b"), null),
                () -> PinnedHomeHttp.request(endpoint, pin, SESSION, "/api/v1/status", "GET", Map.of("Accept", "text/html"), null),
                () -> PinnedHomeHttp.request(endpoint, pin, "short", "/api/v1/status", "GET", Map.of(), null),
                () -> PinnedHomeHttp.downloadSupportBundle(endpoint, pin, SESSION, "../../x", new ByteArrayOutputStream()),
                () -> PinnedHomeHttp.downloadSupportBundle(endpoint, pin, null, BUNDLE, new ByteArrayOutputStream())
        );
        for (var call : wrong) assertThrows(IllegalArgumentException.class, call);
        // A request count of zero shows that every case was refused before any connection was
        // made.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void certificateThatIsNotThePinFailsTheCall() throws Exception {
        // The pin belongs to a fresh certificate while the server still presents its own, so the
        // handshake is expected to fail.
        pin = pin(new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build());
        assertThrows(SSLHandshakeException.class, this::get);
    }

    @Test
    public void repliesMustBeJsonWithinTheCapAndNoRedirect() throws Exception {
        server.enqueue(json(302, "{}").setHeader("Location", "/api/v1/elsewhere"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<p>hi</p>"));
        // The body is one byte over MAX_RESPONSE and sent in 65,536-byte chunks without
        // Content-Length. The cap therefore has to hold while the body is read, not only from a
        // declared length.
        server.enqueue(json(200, "").setChunkedBody("x".repeat(PinnedHomeHttp.MAX_RESPONSE + 1), 65_536));
        server.enqueue(new MockResponse().setResponseCode(204));
        // Each get takes the next queued response: the redirect, the HTML and the oversized body
        // are refused in that order. The 204 with no Content-Type and no body is then accepted
        // with an empty body.
        for (var refused = 0; refused < 3; ++refused) assertThrows(IllegalArgumentException.class, this::get);

        var empty = get();
        assertEquals(204, empty.status);
        assertEquals("", empty.body);
    }

    @Test
    public void supportBundleMustBeANonEmptyOk() {
        // A JSON error status and an empty 200 are both refused for a support bundle.
        server.enqueue(json(404, "{\"error\":\"not found\"}"));
        server.enqueue(json(200, ""));
        assertThrows(IllegalArgumentException.class, this::bundle);
        assertThrows(IllegalArgumentException.class, this::bundle);
    }
}
