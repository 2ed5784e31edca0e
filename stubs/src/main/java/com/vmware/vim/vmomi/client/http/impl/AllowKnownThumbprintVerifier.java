/* Stand-in for the remote-call runtime's verifier that accepts certificates whose thumbprint is
 * one of a known list (compared without separators and case; SHA-1 or SHA-256 by length unless
 * an algorithm is given). */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

public class AllowKnownThumbprintVerifier implements ThumbprintVerifierExt {
   private final Set<String> known = new HashSet<>();
   private final String digestAlgorithm;

   public AllowKnownThumbprintVerifier(String[] thumbprints) {
      this(thumbprints, null);
   }

   public AllowKnownThumbprintVerifier(String[] thumbprints, String digestAlgorithm) {
      if (thumbprints != null) {
         for (String t : thumbprints) {
            if (t != null) {
               known.add(SslUtil.normalize(t));
            }
         }
      }
      this.digestAlgorithm = digestAlgorithm;
   }

   @Override
   public Result verify(String thumbprint) {
      return thumbprint != null && known.contains(SslUtil.normalize(thumbprint)) ? Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException {
   }

   /** The given algorithm, else the one the first known thumbprint's length implies, else null. */
   @Override
   public String getDigestAlgorithm() {
      if (digestAlgorithm != null) {
         return digestAlgorithm;
      }
      for (String t : known) {
         return t.length() == 64 ? "SHA-256" : t.length() == 40 ? "SHA-1" : null;
      }
      return null;
   }
}
