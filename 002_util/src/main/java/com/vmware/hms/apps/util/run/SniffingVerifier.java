/*
 * Thumbprint verifier that accepts every peer and records the handshake's certificate chain,
 * exposing the leaf and full chain through getters.
 */
package com.vmware.hms.apps.util.run;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class SniffingVerifier implements ThumbprintVerifier {
    private X509Certificate cert;
    private X509Certificate[] chain;

    @Override
    public Result verify(String thumbprint) {
        return Result.MATCH;
    }

    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
            boolean verifiedAssertions) throws SSLException {
        this.chain = chain;
        // A null or empty chain leaves cert at its earlier value while chain is still overwritten.
        if (chain != null && chain.length > 0) {
            this.cert = chain[0];
        }

    }

    public X509Certificate getCert() {
        return cert;
    }

    public X509Certificate[] getChain() {
        return chain;
    }
}
