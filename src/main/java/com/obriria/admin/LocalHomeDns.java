/*
 * Resolves host names for the calls that take a Context. Only the Home host itself, when it is a
 * ".local" name, is looked up on the local network through an NsdHomeResolver; every other name,
 * and a Home host outside ".local", goes to the fallback Dns.
 */
package com.obriria.admin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;

final class LocalHomeDns implements Dns {
    private final String host;
    private final Dns fallback;
    private final NsdHomeResolver resolver;

    LocalHomeDns(String host, Dns fallback, NsdHomeResolver resolver) {
        this.host = host;
        this.fallback = fallback;
        this.resolver = resolver;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname.equalsIgnoreCase(host) && hostname.toLowerCase(Locale.ROOT).endsWith(".local")) {
            return resolver.resolve(hostname);
        }
        return fallback.lookup(hostname);
    }
}
