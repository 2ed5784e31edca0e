/* Stand-in for the remote-call runtime's transport facts of a request without a client
 * certificate (plain HTTP, TLS without client auth, or an in-process call). */
package com.vmware.vim.vmomi.server.common;

public class PlainBindingInfo implements BindingInfo {
   private final String remoteAddress;

   public PlainBindingInfo(String remoteAddress) {
      this.remoteAddress = remoteAddress;
   }

   @Override
   public String getRemoteAddress() {
      return remoteAddress;
   }
}
