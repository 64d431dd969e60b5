/*
 * Resolves DNS-SD services with Android's NsdManager, taken from the Context that the caller
 * hands in.
 */
package com.obriria.admin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

final class AndroidNsdSession {
    private final NsdManager manager;

    AndroidNsdSession(Context context) {
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Completes with the resolved service's host address, or exceptionally with the NSD error
     * code when the resolve fails.
     */
    @SuppressWarnings("deprecation")
    CompletableFuture<InetAddress> resolve(String name, String type) {
        var service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        var result = new CompletableFuture<InetAddress>();
        manager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                result.complete(info.getHost());
            }

            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                result.completeExceptionally(new IOException("NSD resolve failed: " + errorCode));
            }
        });
        return result;
    }
}
