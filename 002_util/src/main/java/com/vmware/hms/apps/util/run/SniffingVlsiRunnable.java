/*
 * VLSI runnable base that fixes the API version given at construction and builds its HTTP
 * configuration with one shared SniffingVerifier, so after connecting the peer's certificates can
 * be read from verifier.
 */
package com.vmware.hms.apps.util.run;

import com.vmware.jvsl.run.VlsiRunnable;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

public abstract class SniffingVlsiRunnable extends VlsiRunnable {
    protected final SniffingVerifier verifier = new SniffingVerifier();
    protected final ExtURI extUri;
    protected final Class<?> version;

    public SniffingVlsiRunnable(ExtURI uri, Class<?> version) {
        super(uri.getUri());
        extUri = uri;
        this.version = version;
    }

    @Override
    protected Class<?> getVersion() {
        return version;
    }

    @Override
    protected HttpConfiguration createHttpConfiguration() {
        HttpConfiguration result = super.createHttpConfiguration();
        result.setThumbprintVerifier(verifier);

        // Proxy port and scheme are passed through unchanged, with no default applied for an unset
        // port.
        if (extUri.getProxy() != null) {
            result.setDefaultProxy(
               extUri.getProxy().getHost(),
               extUri.getProxy().getPort(),
               extUri.getProxy().getScheme());
        }
        return result;
    }
}
