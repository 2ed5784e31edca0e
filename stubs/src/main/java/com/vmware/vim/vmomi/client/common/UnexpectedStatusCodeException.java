/* Stand-in for the remote-call runtime's client-side error for an HTTP status that is not a call
 * answer. */
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

public class UnexpectedStatusCodeException extends TransportProtocolException {
   private static final long serialVersionUID = 1L;

   private final int statusCode;

   public UnexpectedStatusCodeException(int statusCode, String message) {
      super("Unexpected HTTP status " + statusCode + (message == null ? "" : ": " + message));
      this.statusCode = statusCode;
   }

   public int getStatusCode() {
      return statusCode;
   }
}
