/* Stand-in for the session library's fault of a connection handler whose session can no longer be used. */
package com.vmware.jvsl.sessions.net.impl;

public class StaleConnectionHandler extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public StaleConnectionHandler(String message, Throwable cause) {
      super(message, cause);
   }

   public StaleConnectionHandler(String message) {
      super(message);
   }
}
