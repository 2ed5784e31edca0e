/* Stand-in for the service-API runtime's protocol factory: opens a connection to a service-API endpoint URL
 * through the remote-call runtime's HTTPS client, checking the server against the trust store of
 * the HTTP configuration. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.net.URI;

public class ProtocolFactory {

   /**
    * This stub ignores clientConfig and sends its calls through the remote-call runtime's client,
    * while the real service-API runtime applies the client configuration to the connection it
    * opens.
    */
   public ProtocolConnection getHttpConnection(String url, ClientConfiguration clientConfig,
         HttpConfiguration httpConfig) {
      com.vmware.vim.vmomi.client.http.HttpConfiguration vmomiHttp = new HttpConfigurationImpl();
      if (httpConfig != null) {
         if (httpConfig.getSslConfiguration() != null) {
            vmomiHttp.setTrustStore(httpConfig.getSslConfiguration().getTrustStore());
         }
         if (httpConfig.getSoTimeout() > 0) {
            vmomiHttp.setTimeoutMs(httpConfig.getSoTimeout());
         }
      }
      HttpClientConfiguration clientConfiguration = HttpClientConfiguration.Factory.newInstance();
      clientConfiguration.setHttpConfiguration(vmomiHttp);
      final Client client = Client.Factory.createClient(URI.create(url), null, clientConfiguration);
      final ApiProvider provider = new ApiProvider(client);

      return new ProtocolConnection() {
         @Override
         public ApiProvider getApiProvider() {
            return provider;
         }

         @Override
         public void disconnect() {
            client.shutdown();
         }
      };
   }
}
