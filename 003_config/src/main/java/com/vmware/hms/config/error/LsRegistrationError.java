/*
 * Reports the LS_REG_FAILURE message id. The two-argument constructor keeps the cause and passes
 * null message arguments to VrConfigException.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to register with the local Lookup Service.
 */
public class LsRegistrationError extends VrConfigException {
   private static final long serialVersionUID = 6461135225948556996L;

   public LsRegistrationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.LS_REG_FAILURE, msgArgs);
   }

   public LsRegistrationError(String message, Throwable cause) {
      super(message, cause, Error.LS_REG_FAILURE, null);
   }
}
