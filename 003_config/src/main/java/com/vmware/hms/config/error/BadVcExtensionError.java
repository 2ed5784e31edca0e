/*
 * Reports the BAD_EXTENSION message id. The three constructors differ only in whether a cause and
 * message arguments are supplied; any left out are passed to VrConfigException as null.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * The vCenter extension is bad or missing.
 */
public class BadVcExtensionError extends VrConfigException {
   private static final long serialVersionUID = -8270920080601989547L;

   public BadVcExtensionError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.BAD_EXTENSION, msgArgs);
   }

   public BadVcExtensionError(String message, Throwable cause) {
      super(message, cause, Error.BAD_EXTENSION, null);
   }

   public BadVcExtensionError(String message) {
      super(message, null, Error.BAD_EXTENSION, null);
   }
}
