/* Stand-in for the inventory (query) service client factory. */
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

public interface ClientFactory {

   interface Configuration {
      HttpClientConfiguration getClientConfig();

      /** API version class; null for the default. */
      Class<?> getVersion();

      AuthenticationStrategy getAuthenticationStrategy();
   }

   Client createClient(URI serviceUri, Configuration configuration);
}
