package com.vmware.hms.apps.util.run;

import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Provides CA verification of a peer certificate against a given host name.
 */
class SecureVerifier implements ThumbprintVerifier {
    /**
     * This is the host intended in name in the peer's certificate.
     */
    protected final String hostname;

    /**
     * This is the store of trusted root certificates.
     */
    protected final KeyStore trustStore;

    public SecureVerifier(String hostname, KeyStore trustStore) {
        this.hostname = hostname;
        this.trustStore = trustStore;
    }

    /**
     * Validate that the thumbprint matches the peer certificate. We don't need to care,
     * as this is verified during onSuccess.
     *
     * @see #onSuccess(X509Certificate[], String, Result, boolean, boolean)
     */
    @Override
    public Result verify(String thumbprint) {
        return Result.MATCH;
    }

    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
            boolean verifiedAssertions) throws SSLException {
        try {
            CertificateValidator.validate(hostname, chain, trustStore);
        } catch (Exception e) {
            throw new CertificateValidationException("Certificate validation error", chain, thumbprint, trustedChain, e);
        }
    }
}
