/* Stand-in for the remote-call runtime's client settings: HTTP settings, the executor that
 * completes futures, where request contexts come from, and an optional result interceptor. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.common.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

import java.util.concurrent.Executor;

public interface HttpClientConfiguration {
   HttpConfiguration getHttpConfiguration();

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   Executor getExecutor();

   void setExecutor(Executor executor);

   RequestContextProvider getRequestContextProvider();

   void setRequestContextProvider(RequestContextProvider provider);

   ResultInterceptor getResultInterceptor();

   void setResultInterceptor(ResultInterceptor resultInterceptor);

   final class Factory {
      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new Impl();
      }
   }

   /** The plain bean behind Factory.newInstance(). */
   class Impl implements HttpClientConfiguration {
      private HttpConfiguration httpConfiguration;
      private Executor executor;
      private RequestContextProvider requestContextProvider;
      private ResultInterceptor resultInterceptor;

      @Override
      public HttpConfiguration getHttpConfiguration() {
         return httpConfiguration;
      }

      @Override
      public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
         this.httpConfiguration = httpConfiguration;
      }

      @Override
      public Executor getExecutor() {
         return executor;
      }

      @Override
      public void setExecutor(Executor executor) {
         this.executor = executor;
      }

      @Override
      public RequestContextProvider getRequestContextProvider() {
         return requestContextProvider;
      }

      @Override
      public void setRequestContextProvider(RequestContextProvider provider) {
         this.requestContextProvider = provider;
      }

      @Override
      public ResultInterceptor getResultInterceptor() {
         return resultInterceptor;
      }

      @Override
      public void setResultInterceptor(ResultInterceptor resultInterceptor) {
         this.resultInterceptor = resultInterceptor;
      }
   }
}
