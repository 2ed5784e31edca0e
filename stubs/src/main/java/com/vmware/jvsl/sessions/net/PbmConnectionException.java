/* Stand-in for the session library's storage-policy service connection failure. */
package com.vmware.jvsl.sessions.net;

public class PbmConnectionException extends ConnectionException {
   private static final long serialVersionUID = 1L;

   public PbmConnectionException(String message) {
      super(message);
   }

   public PbmConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
