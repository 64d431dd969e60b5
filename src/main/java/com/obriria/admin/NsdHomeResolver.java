/*
 * Finds a ".local" Home on the local network through DNS-SD. The service instance is the host's
 * first label ("home.local" -> "home") and its type is _https._tcp. The AndroidNsdSession is only
 * created when a lookup asks for it, and an answer must arrive within five seconds.
 */
package com.obriria.admin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

final class NsdHomeResolver {
    private final Supplier<AndroidNsdSession> sessions;

    NsdHomeResolver(Supplier<AndroidNsdSession> sessions) {
        this.sessions = sessions;
    }

    /**
     * A failed resolve, a timeout or an answer without an address throws UnknownHostException
     * naming the host.
     */
    List<InetAddress> resolve(String host) throws UnknownHostException {
        var name = host.substring(0, host.indexOf('.'));
        try {
            var address = sessions.get().resolve(name, "_https._tcp").get(5, TimeUnit.SECONDS);
            if (address != null) return Collections.singletonList(address);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException error) {
            // Reported below as an unknown host, like an answer without an address.
        }
        throw new UnknownHostException(host);
    }
}
