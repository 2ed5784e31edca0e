/* Stand-in for the remote-call runtime's client-side error of a call that did not get an answer
 * from the server (transport failure), as opposed to a fault the server returned. */
package com.vmware.vim.vmomi.client.exception;

public class RemoteException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public RemoteException() {
   }

   public RemoteException(String message) {
      super(message);
   }

   public RemoteException(Throwable cause) {
      super(cause);
   }

   public RemoteException(String message, Throwable cause) {
      super(message, cause);
   }
}
