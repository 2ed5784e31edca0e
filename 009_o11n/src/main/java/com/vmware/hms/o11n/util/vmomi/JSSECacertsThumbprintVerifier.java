/*
 * Accepts a server certificate by its thumbprint when that thumbprint appears among those held in
 * the CA keystore cache of an ISslService taken from the application context. The
 * post-verification hook onSuccess deliberately does nothing.
 */
package com.vmware.hms.o11n.util.vmomi;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.hms.o11n.util.ApplicationContextProvider;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class JSSECacertsThumbprintVerifier implements ThumbprintVerifier {
    /**
     * The bean is fetched when the object is constructed, so the application context must already
     * be available at that point.
     */
    private ISslService sslService = ApplicationContextProvider.getBean(ISslService.class);

    @Override
    public Result verify(String thumbprint) {
            // The thumbprint is upper-cased and trimmed before an exact equals test, so a match
            // only occurs against cached entries in that same form.
            thumbprint = thumbprint.toUpperCase().trim();

            final String[] thumbs = sslService.getCAKeystoreCache().getThumbprints();

            for (String thumb : thumbs) {
                if(thumb.equals(thumbprint)) {
                    return Result.MATCH;
                }
            }
            // When no cached thumbprint matches, the result is UNKNOWN rather than a match.
            return Result.UNKNOWN;
        }

    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, final boolean trustedChain,
                          final boolean verifiedAssertions) throws SSLException {

    }
}
