/*
 * VLSI runnable that swaps the inherited sniffing verifier for CA validation: each HTTP
 * configuration it builds loads a truststore of the HMS trust store plus JDK cacerts, then checks
 * the peer chain against the given hostname.
 */
package com.vmware.hms.apps.util.run;

import com.vmware.hms.security.HmsTrustStoreFactory;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

public abstract class SecureVlsiRunnable extends SniffingVlsiRunnable {
    protected final String truststorePassword;
    protected final String hostname;

    public SecureVlsiRunnable(ExtURI uri, Class<?> version, String truststorePassword, String hostname) {
        super(uri, version);
        this.truststorePassword = truststorePassword;
        this.hostname = hostname;
    }

    @Override
    protected HttpConfiguration createHttpConfiguration() {
        KeyStore trustStore = null;
        try {
            // A load failure is rethrown unchecked, since this override cannot declare checked
            // exceptions.
            trustStore = KeyStoreUtil.loadTruststoreWithJdkCacerts(HmsTrustStoreFactory.getTrustStoreLocation(), truststorePassword);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Calling super first keeps its proxy settings, and the verifier set next replaces the
        // sniffing one.
        HttpConfiguration result = super.createHttpConfiguration();
        result.setThumbprintVerifier(new SecureVerifier(hostname, trustStore));
        return result;
    }
}
