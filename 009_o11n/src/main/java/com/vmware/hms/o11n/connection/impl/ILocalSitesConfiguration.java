/*
 * Contract for reading, saving and removing stored local site connection settings. Each entry is
 * read back as a ConfigurationInfo holding the lookup service URI, the user name and the password
 * as a char array.
 */
package com.vmware.hms.o11n.connection.impl;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

public interface ILocalSitesConfiguration {
   Collection<ConfigurationInfo> getConfigurationInfo() throws Exception;

   void save(String uri, int httpPort, String username, String password, String siteId) throws Exception;

   void remove(String serverUrn) throws IOException;

   final class ConfigurationInfo {
      private final URI      _lookupServiceURI;
      private final String   _username;
      private final char[]   _password;

      public ConfigurationInfo(URI lookupServiceURI, String username, char[] password) {
         _lookupServiceURI = lookupServiceURI;
         _username = username;
         _password = password;
      }

      public URI getLookupServiceURI() {
         return _lookupServiceURI;
      }

      public String getUsername() {
         return _username;
      }

      /**
       * Returns the same array held by this object, so changes made by a caller are seen by every
       * holder of it.
       */
      public char[] getPassword() {
         return _password;
      }
   }
}
