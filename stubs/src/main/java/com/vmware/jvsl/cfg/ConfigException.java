/* Stand-in for the helper library's configuration error: an extension description that cannot be
 * read, or an extension (un)registration that fails. */
package com.vmware.jvsl.cfg;

public class ConfigException extends Exception {
   private static final long serialVersionUID = 1L;

   public ConfigException(String message) {
      super(message);
   }

   public ConfigException(String message, Throwable cause) {
      super(message, cause);
   }
}
