package com.obriria.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalHomeDnsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits for the resolve that the code under test starts on another thread. */
    @SuppressWarnings("deprecation")
    private NsdManager.ResolveListener pendingResolve(NsdServiceInfo service) throws InterruptedException {
        var manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // Polls up to 200 times at 25 ms, about five seconds, before failing with an
        // AssertionError. This is roughly the same as the limit that NsdHomeResolver waits for an
        // answer.
        for (var tries = 0; tries < 200; ++tries) {
            // The listener is looked up by service, so home() must build the same name and type
            // that NsdHomeResolver derives from "home.local": "home" and "_https._tcp".
            var listeners = shadowOf(manager).getResolveListeners(service);
            if (listeners != null && !listeners.isEmpty()) return listeners.get(0);
            Thread.sleep(25);
        }
        throw new AssertionError("No resolve of " + service.getServiceName());
    }

    private static NsdServiceInfo home() {
        var service = new NsdServiceInfo();
        service.setServiceName("home");
        service.setServiceType("_https._tcp");
        return service;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void contextRequestReachesTheHomeThatNsdResolves() throws Exception {
        // The certificate names home.local, which is the host in the endpoint, while serve()
        // listens only on 127.0.0.1. The call can therefore succeed only if NSD supplies that
        // address.
        var certificate = new HeldCertificate.Builder().addSubjectAlternativeName("home.local").build();
        var server = PinnedHomeHttpTest.serve(certificate);
        try {
            server.enqueue(PinnedHomeHttpTest.json(200, "{\"armed\":false}"));
            var endpoint = "https://home.local:" + server.getPort() + "/";
            // The request blocks until the resolve is answered below, so it must not run on the
            // test thread. Checked exceptions are wrapped so they can leave the Supplier.
            var call = CompletableFuture.supplyAsync(() -> {
                try {
                    return PinnedHomeHttp.request(context, endpoint, PinnedHomeHttpTest.pin(certificate),
                            PinnedHomeHttpTest.SESSION, "/api/v1/status", "GET", Map.of(), null);
                } catch (Exception error) {
                    throw new RuntimeException(error);
                }
            });

            var resolved = home();
            // This host is the address that AndroidNsdSession completes its future with, and so it
            // is what the lookup returns.
            resolved.setHost(InetAddress.getByName("127.0.0.1"));
            pendingResolve(home()).onServiceResolved(resolved);

            // Twenty seconds covers the five-second NSD wait plus the HTTPS call itself.
            var reply = call.get(20, TimeUnit.SECONDS);
            assertEquals(200, reply.status);
            assertEquals("{\"armed\":false}", reply.body);
            assertEquals("/api/v1/status", server.takeRequest().getPath());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void otherNamesGoToTheFallbackWithoutNsd() throws Exception {
        var fallback = List.of(InetAddress.getByName("127.0.0.2"));
        Dns system = hostname -> fallback;
        // A supplier that throws makes any attempt to create an NSD session fail the test.
        var resolver = new NsdHomeResolver(() -> {
            throw new AssertionError("NSD session asked for");
        });

        assertEquals(fallback, new LocalHomeDns("home.local", system, resolver).lookup("example.com"));
        // "home.lan" is the Home host, but because it does not end in ".local" it still goes to
        // the fallback.
        assertEquals(fallback, new LocalHomeDns("home.lan", system, resolver).lookup("home.lan"));
    }

    @Test
    public void failedResolveIsAnUnknownHost() throws Exception {
        // Uses a real AndroidNsdSession over Robolectric's NsdManager, so the failure travels the
        // whole path from the listener to the exception.
        var dns = new LocalHomeDns("home.local", Dns.SYSTEM, new NsdHomeResolver(() -> new AndroidNsdSession(context)));
        var lookup = CompletableFuture.supplyAsync(() -> {
            try {
                return dns.lookup("home.local");
            } catch (UnknownHostException error) {
                throw new RuntimeException(error);
            }
        });

        // onResolveFailed completes the future exceptionally. The resolver then sees an
        // ExecutionException and throws UnknownHostException with the host name.
        pendingResolve(home()).onResolveFailed(home(), NsdManager.FAILURE_INTERNAL_ERROR);

        var error = assertThrows(ExecutionException.class, () -> lookup.get(10, TimeUnit.SECONDS));
        // The cause chain is ExecutionException from lookup.get, then the RuntimeException from
        // the wrapper above, then the UnknownHostException.
        assertTrue(error.getCause().getCause() instanceof UnknownHostException);
        assertEquals("home.local", error.getCause().getCause().getMessage());
    }
}
