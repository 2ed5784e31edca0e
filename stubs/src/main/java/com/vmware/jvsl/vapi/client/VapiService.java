/* Stand-in for the helper library's vAPI client of one platform endpoint: a connection to the
 * endpoint's URL (its certificates are the trust store) whose stubs authenticate with the given
 * SAML token and key; close disconnects. */
package com.vmware.jvsl.vapi.client;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class VapiService implements AutoCloseable {

   static final int SOCKET_TIMEOUT_MILLIS = 60000;

   private final ProtocolConnection connection;
   private final StubFactory stubFactory;
   private final StubConfiguration stubConfiguration;

   private VapiService(ProtocolConnection connection, StubConfiguration stubConfiguration) {
      this.connection = connection;
      this.stubFactory = new StubFactory(connection.getApiProvider());
      this.stubConfiguration = stubConfiguration;
   }

   /** A client of the endpoint whose calls carry token, signed with privateKey. */
   public static VapiService createWithTokenAuth(PlatformService endpoint, SamlToken token, PrivateKey privateKey) {
      final HttpConfiguration.SslConfiguration.Builder ssl = new HttpConfiguration.SslConfiguration.Builder();
      try {
         ssl.setTrustStore(KeyStoreUtil.createKeystore(endpoint.getCerts()));
      } catch (Exception e) {
         throw new IllegalStateException("Cannot build the trust store of " + endpoint.getUrl(), e);
      }
      final HttpConfiguration.Builder http = new HttpConfiguration.Builder();
      http.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
      http.setSslConfiguration(ssl.getConfig());
      final ProtocolConnection connection =
            new ProtocolFactory().getHttpConnection(endpoint.getUrl().toString(), null, http.getConfig());
      return new VapiService(connection,
            new StubConfiguration(SecurityContextFactory.createSamlSecurityContext(token, privateKey)));
   }

   public <T> T createStub(Class<T> serviceInterface) {
      return stubFactory.createStub(serviceInterface, stubConfiguration);
   }

   @Override
   public void close() {
      connection.disconnect();
   }
}
