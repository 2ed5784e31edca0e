/*
 * Reports the BAD_TOKEN message id; the message-only constructor passes a null cause and null
 * message arguments to VrConfigException.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * The supplied token is invalid.
 */
public class BadTokenException extends VrConfigException {
   private static final long serialVersionUID = -6095780586165684094L;

   public BadTokenException(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.BAD_TOKEN, msgArgs);
   }

   public BadTokenException(String message) {
      super(message, null, Error.BAD_TOKEN, null);
   }
}
