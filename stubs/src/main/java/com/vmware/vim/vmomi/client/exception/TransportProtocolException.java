/* Stand-in for the remote-call runtime's client-side error: the server answered with something that is not a call answer. */
package com.vmware.vim.vmomi.client.exception;

public class TransportProtocolException extends RemoteException {
   private static final long serialVersionUID = 1L;

   public TransportProtocolException() {
   }

   public TransportProtocolException(String message) {
      super(message);
   }

   public TransportProtocolException(Throwable cause) {
      super(cause);
   }

   public TransportProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
