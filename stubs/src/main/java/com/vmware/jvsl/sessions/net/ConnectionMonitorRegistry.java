/* Stand-in for the session library's registry of connection listeners. */
package com.vmware.jvsl.sessions.net;

public interface ConnectionMonitorRegistry {
   /** @return the registration id */
   String addMonitor(ConnectionMonitor monitor);

   ConnectionMonitor removeMonitor(String registrationID);
}
