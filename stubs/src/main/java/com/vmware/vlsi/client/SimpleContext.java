/* Stand-in for the helper library's context of a tool run: sets up the remote-call runtime's type
 * context for the given binding packages and makes connection settings. */
package com.vmware.vlsi.client;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.executor.NullExecutorFactory;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class SimpleContext implements AutoCloseable {
   private final VmodlContext vmodlContext;
   private final ConfigFactory configFactory = new ConfigFactory();

   public SimpleContext(String[] packages) {
      this.vmodlContext = VmodlContext.initContext(packages);
   }

   public VmodlContext getVmodlContext() {
      return vmodlContext;
   }

   public ConfigFactory getConfigFactory() {
      return configFactory;
   }

   /** Settings for a server at the URI whose certificate the verifier accepts. */
   public VlsiSettings makeSettings(URI uri, ThumbprintVerifier verifier, Class<?> version) {
      int port = uri.getPort() > 0 ? uri.getPort() : ("http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
      HttpSettings http = new HttpSettings(uri.getScheme(), uri.getHost(), port, uri.getPath(), null, null, -1,
            configFactory.getMaxConnections(), configFactory.getTimeoutMs(), null, null, verifier,
            new NullExecutorFactory(), null, version, vmodlContext);
      return new VlsiSettings(configFactory, http, new Authenticator());
   }

   /** Settings for a registered endpoint; its registered certificates are the ones accepted. */
   public VlsiSettings makeSettings(ServiceEndpoint endpoint, Class<?> version) {
      X509Certificate[] certs = endpoint.getCertificates();
      String[] thumbprints = new String[certs.length];
      try {
         for (int i = 0; i < certs.length; i++) {
            thumbprints[i] = SslUtil.computeCertificateThumbprint(certs[i], "SHA-256");
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read the certificates of " + endpoint, e);
      }
      return makeSettings(endpoint.getUri(), new AllowKnownThumbprintVerifier(thumbprints, "SHA-256"), version);
   }

   @Override
   public void close() {
      // The type context stays: it is shared by the whole program.
   }
}
