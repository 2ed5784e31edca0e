/* Stand-in for the helper library's factory of remote-call client HTTP settings. The Factory
 * builds the defaults of the process (timeouts and TLS protocols from DefaultConfiguration);
 * implementations add their key and trust stores and the thumbprint check of one host. */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.client.common.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

public interface HttpConfigurationFactory {

   /** Settings with the process defaults. */
   default HttpConfiguration createHttpConfiguration() {
      return Factory.createHttpConfiguration();
   }

   /** Settings for calls to host, whose certificate must have the given thumbprint. */
   HttpConfiguration createHttpConfiguration(String host, String thumbprint);

   final class Factory {

      private Factory() {
      }

      public static HttpConfiguration createHttpConfiguration() {
         final HttpConfiguration result = new HttpConfigurationImpl();
         final DefaultConfiguration defaults = DefaultConfiguration.getInstance();
         final Integer timeout = parseMillis(defaults.getDefaultVlsiClientTimeout());
         if (timeout != null) {
            result.setTimeoutMs(timeout);
         }
         final Integer connectTimeout = parseMillis(defaults.getDefaultVlsiClientSocketConnectTimeout());
         if (connectTimeout != null) {
            result.setConnectTimeoutMs(connectTimeout);
         }
         result.setEnabledProtocols(defaults.getSslEnabledProtocols());
         return result;
      }

      /** Client settings whose calls carry the request context provider gives. */
      public static HttpClientConfiguration createHttpClientConfiguration(RequestContextProvider provider) {
         final HttpClientConfiguration result = HttpClientConfiguration.Factory.newInstance();
         result.setRequestContextProvider(provider);
         result.setHttpConfiguration(createHttpConfiguration());
         return result;
      }

      private static Integer parseMillis(String value) {
         if (value == null || value.trim().isEmpty()) {
            return null;
         }
         return Integer.valueOf(value.trim());
      }
   }
}
