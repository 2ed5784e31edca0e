/*
 * Raised when the server's configuration cannot be read, is incomplete or cannot be written back.
 */
package com.vmware.hms.cfg;

public class ConfigurationException extends Exception {

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message) {
      super(message);
   }

   public ConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
}
