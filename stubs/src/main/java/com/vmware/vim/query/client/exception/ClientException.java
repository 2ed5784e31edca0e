/* Stand-in for the inventory (query) service client's fault. */
package com.vmware.vim.query.client.exception;

public class ClientException extends Exception {
   private static final long serialVersionUID = 1L;

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
