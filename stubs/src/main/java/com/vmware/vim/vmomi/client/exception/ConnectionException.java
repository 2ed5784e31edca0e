/* Stand-in for the remote-call runtime's client-side error: the server could not be reached or the connection broke. */
package com.vmware.vim.vmomi.client.exception;

public class ConnectionException extends RemoteException {
   private static final long serialVersionUID = 1L;

   public ConnectionException() {
   }

   public ConnectionException(String message) {
      super(message);
   }

   public ConnectionException(Throwable cause) {
      super(cause);
   }

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
