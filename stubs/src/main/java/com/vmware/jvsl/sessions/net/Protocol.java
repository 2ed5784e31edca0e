/* Stand-in for the session library's protocol of a stored server endpoint. */
package com.vmware.jvsl.sessions.net;

public enum Protocol {
   HTTP, HTTPS;

   @Override
   public String toString() {
      return name().toLowerCase();
   }
}
