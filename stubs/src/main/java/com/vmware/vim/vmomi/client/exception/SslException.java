/* Stand-in for the remote-call runtime's client-side error: the TLS handshake with the server failed (e.g. its certificate was not accepted). */
package com.vmware.vim.vmomi.client.exception;

public class SslException extends RemoteException {
   private static final long serialVersionUID = 1L;

   public SslException() {
   }

   public SslException(String message) {
      super(message);
   }

   public SslException(Throwable cause) {
      super(cause);
   }

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
