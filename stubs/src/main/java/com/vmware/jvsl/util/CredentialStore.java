/* Stand-in for the helper library's in-memory credential store: user name and password per host. */
package com.vmware.jvsl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialStore {

   private final Map<String, String[]> credentials = new ConcurrentHashMap<>();

   public void storeCredentials(String host, String user, String password) {
      credentials.put(host, new String[] { user, password });
   }

   /** The user name stored for host, or null. */
   public String getUser(String host) {
      final String[] c = credentials.get(host);
      return c == null ? null : c[0];
   }

   /** The password stored for host, or null. */
   public String getPassword(String host) {
      final String[] c = credentials.get(host);
      return c == null ? null : c[1];
   }
}
