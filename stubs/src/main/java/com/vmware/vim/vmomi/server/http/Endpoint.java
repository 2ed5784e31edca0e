/* Stand-in for the remote-call runtime's server endpoint: a port (and address) the server listens
 * on. */
package com.vmware.vim.vmomi.server.http;

public interface Endpoint {
   enum EndpointType {
      BLOCKING, NON_BLOCKING_NIO
   }

   int getPort();

   String getHost();

   boolean isSecure();
}
