/*
 * Creates VMOMI clients whose HTTP layer uses the caller's thumbprint verifier and trust store.
 * Connection limits and the timeout are read from ConnectionConfiguration each time a client is
 * built. A helper also builds a ManagedObjectReference from its type, value and server GUID.
 */
package com.vmware.hms.o11n.util.vmomi;

import com.vmware.hms.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VmomiClientFactory {

    private static HttpClientConfiguration createConfig(final ThumbprintVerifier thumbprintVerifier, final KeyStore trustStore) {
        ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();

        // Each call creates its own cached thread pool, so clients never share an executor.
        final Executor exe = Executors.newCachedThreadPool();
        final HttpConfiguration http = new HttpConfigurationImpl();
        http.setThumbprintVerifier(thumbprintVerifier);
        http.setTrustStore(trustStore);
        http.setMaxConnections(connectionConfiguration.getMaxConnections());
        // The per-route limit is set to the same value as the total limit, so all connections may
        // go to a single host.
        http.setDefaultMaxConnectionsPerRoute(connectionConfiguration.getMaxConnections());
        // The connect timeout from the configuration is the only value used for the timeout.
        http.setTimeoutMs(connectionConfiguration.getConnectTimeout());
        // Only TLSv1.1 and TLSv1.2 are enabled, so a server that offers only other protocol
        // versions cannot complete a handshake.
        http.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});

        final HttpClientConfiguration client = HttpClientConfiguration.Factory.newInstance();
        client.setExecutor(exe);
        client.setHttpConfiguration(http);

        return client;
    }

    public static Client createVmomiClient(final URI uri,
                                    final Class<?> version,
                                    final VmodlContext context,
                                    final ThumbprintVerifier thumbprintVerifier,
                                    final KeyStore trustStore) {
        // A fresh configuration, including its own executor, is built for every client this method
        // returns.
        return Client.Factory.createClient(uri, version, context, createConfig(thumbprintVerifier, trustStore));
    }

    public static ManagedObjectReference createMoref(final String type, final String value, final String serverGuid) {
        return new ManagedObjectReference(type, value, serverGuid);
    }

}
