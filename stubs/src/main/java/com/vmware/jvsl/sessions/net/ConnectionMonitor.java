/* Stand-in for the session library's connection listener: told when a watched connection comes up, goes down or changes certificate. */
package com.vmware.jvsl.sessions.net;

public interface ConnectionMonitor {
   void onConnect(String registrationID);

   void onDisconnect(String registrationID);

   void onCertificateChange(String registrationID);
}
