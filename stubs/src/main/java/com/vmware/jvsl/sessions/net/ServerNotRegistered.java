/* Stand-in for the session library's fault for a server missing from the registry. */
package com.vmware.jvsl.sessions.net;

public class ServerNotRegistered extends Exception {
   private static final long serialVersionUID = 1L;

   public ServerNotRegistered() {
   }

   public ServerNotRegistered(String message) {
      super(message);
   }

   public ServerNotRegistered(Throwable cause) {
      super(cause);
   }
}
