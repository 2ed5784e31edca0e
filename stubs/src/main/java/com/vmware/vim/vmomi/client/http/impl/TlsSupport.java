/* Stand-in for the remote-call runtime's client TLS set-up: the server certificate is accepted
 * when the thumbprint verifier knows its thumbprint (SHA-1, then SHA-256, unless the verifier names
 * its algorithm), or, when the verifier does not know it (or there is none), when the chain is
 * trusted by the configured trust store (a verifier that only learns the thumbprint answers
 * MISMATCH). Host names are not checked: the thumbprint pins the
 * peer. The client certificate comes from the configured key store (alias and key password from
 * its KeyStoreConfig; the stores are read from the KeyStoreConfig paths when no KeyStore object is
 * set). */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.KeyStoreConfig;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public final class TlsSupport {
   private TlsSupport() {
   }

   public static SSLContext createContext(HttpConfiguration config) throws GeneralSecurityException {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(keyManagers(config), new TrustManager[] { new VerifyingTrustManager(config) }, null);
      return ctx;
   }

   /** The given store, else the one at the path (type from the config or the file name). */
   static KeyStore storeOf(KeyStore store, String path, String password, String type) throws GeneralSecurityException {
      if (store != null || path == null || path.isEmpty()) {
         return store;
      }
      String t = type != null ? type : path.toLowerCase().endsWith(".p12") || path.toLowerCase().endsWith(".pfx")
            ? "PKCS12" : KeyStore.getDefaultType();
      KeyStore ks = KeyStore.getInstance(t);
      try (InputStream in = new FileInputStream(path)) {
         ks.load(in, password == null ? null : password.toCharArray());
      } catch (IOException e) {
         throw new GeneralSecurityException("Cannot read key store " + path, e);
      }
      return ks;
   }

   private static KeyManager[] keyManagers(HttpConfiguration config) throws GeneralSecurityException {
      if (config == null) {
         return null;
      }
      KeyStoreConfig ksc = config.getKeyStoreConfig();
      KeyStore ks = storeOf(config.getKeyStore(), ksc == null ? null : ksc.getKeyStorePath(),
            ksc == null ? null : ksc.getKeyStorePassword(), ksc == null ? null : ksc.getKeyStoreType());
      if (ks == null) {
         return null;
      }
      String pw = ksc == null ? null : (ksc.getKeyPassword() != null ? ksc.getKeyPassword() : ksc.getKeyStorePassword());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, pw == null ? new char[0] : pw.toCharArray());
      KeyManager[] kms = kmf.getKeyManagers();
      String alias = ksc == null ? null : ksc.getKeyAlias();
      if (alias != null && ks.isKeyEntry(alias)) {
         for (int i = 0; i < kms.length; i++) {
            if (kms[i] instanceof X509KeyManager) {
               kms[i] = new AliasKeyManager((X509KeyManager) kms[i], alias);
            }
         }
      }
      return kms;
   }

   private static final class AliasKeyManager extends X509ExtendedKeyManager {
      private final X509KeyManager delegate;
      private final String alias;

      AliasKeyManager(X509KeyManager delegate, String alias) {
         this.delegate = delegate;
         this.alias = alias;
      }

      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
         return delegate.getClientAliases(keyType, issuers);
      }

      @Override
      public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
         return alias;
      }

      @Override
      public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
         return alias;
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
         return delegate.getServerAliases(keyType, issuers);
      }

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
         return delegate.chooseServerAlias(keyType, issuers, socket);
      }

      @Override
      public X509Certificate[] getCertificateChain(String a) {
         return delegate.getCertificateChain(a);
      }

      @Override
      public PrivateKey getPrivateKey(String a) {
         return delegate.getPrivateKey(a);
      }
   }

   /** Checks server certificates as described above. */
   static final class VerifyingTrustManager extends X509ExtendedTrustManager {
      private final ThumbprintVerifier verifier;
      private final X509TrustManager trustStoreManager;

      VerifyingTrustManager(HttpConfiguration config) throws GeneralSecurityException {
         this.verifier = config == null ? null : config.getThumbprintVerifier();
         KeyStoreConfig ksc = config == null ? null : config.getKeyStoreConfig();
         KeyStore trustStore = config == null ? null : storeOf(config.getTrustStore(),
               ksc == null ? null : ksc.getTrustStorePath(), ksc == null ? null : ksc.getTrustStorePassword(), null);
         X509TrustManager tm = null;
         if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            for (TrustManager t : tmf.getTrustManagers()) {
               if (t instanceof X509TrustManager) {
                  tm = (X509TrustManager) t;
               }
            }
         }
         this.trustStoreManager = tm;
      }

      void check(X509Certificate[] chain, String authType) throws CertificateException {
         if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
         }
         boolean trusted = false;
         if (trustStoreManager != null) {
            try {
               trustStoreManager.checkServerTrusted(chain, authType);
               trusted = true;
            } catch (CertificateException e) {
               trusted = false;
            }
         }
         ThumbprintVerifier.Result result = ThumbprintVerifier.Result.UNKNOWN;
         String thumbprint;
         try {
            String algorithm = verifier instanceof ThumbprintVerifierExt
                  ? ((ThumbprintVerifierExt) verifier).getDigestAlgorithm() : null;
            if (algorithm != null) {
               thumbprint = SslUtil.computeCertificateThumbprint(chain[0], algorithm);
               if (verifier != null) {
                  result = verifier.verify(thumbprint);
               }
            } else {
               thumbprint = SslUtil.computeCertificateThumbprint(chain[0], "SHA-1");
               if (verifier != null) {
                  result = verifier.verify(thumbprint);
                  if (result != ThumbprintVerifier.Result.MATCH) {
                     String sha256 = SslUtil.computeCertificateThumbprint(chain[0], "SHA-256");
                     ThumbprintVerifier.Result r256 = verifier.verify(sha256);
                     if (r256 == ThumbprintVerifier.Result.MATCH || result == ThumbprintVerifier.Result.UNKNOWN) {
                        result = r256;
                        thumbprint = sha256;
                     }
                  }
               }
            }
         } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
         }
         boolean accepted = result == ThumbprintVerifier.Result.MATCH || trusted;
         if (!accepted) {
            throw new CertificateException(new CertificateValidationException(
                  "Server certificate " + thumbprint + " is not trusted", chain, thumbprint, trusted));
         }
         if (verifier != null) {
            try {
               verifier.onSuccess(chain, thumbprint, result, trusted, trusted);
            } catch (SSLException e) {
               throw new CertificateException(e);
            }
         }
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         check(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         check(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         check(chain, authType);
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return trustStoreManager == null ? new X509Certificate[0] : trustStoreManager.getAcceptedIssuers();
      }
   }
}
