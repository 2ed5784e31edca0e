/* Stand-in for the session library's fault for an unusable host address. */
package com.vmware.jvsl.sessions.net.impl;

public class InvalidHostArgument extends IllegalArgumentException {
   private static final long serialVersionUID = 1L;

   public InvalidHostArgument() {
      super("Invalid host argument");
   }

   public InvalidHostArgument(String message) {
      super(message);
   }
}
