/*
 * Reports the BAD_EMBDB_CONFIGURATION message id. DbConfigurer.getEmbeddedDbProperties throws it
 * when the embedded database file cannot be read or lacks a required key. The shorter constructors
 * set the message arguments, and then the cause, to null.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * The embedded database configuration is bad or missing.
 */
public class BadEmbbededDbConfigurationError extends VrConfigException {
   private static final long serialVersionUID = 6269807507273527536L;

   public BadEmbbededDbConfigurationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.BAD_EMBDB_CONFIGURATION, msgArgs);
   }

   public BadEmbbededDbConfigurationError(String message, Throwable cause) {
      super(message, cause, Error.BAD_EMBDB_CONFIGURATION, null);
   }

   public BadEmbbededDbConfigurationError(String message) {
      super(message, null, Error.BAD_EMBDB_CONFIGURATION, null);
   }
}
