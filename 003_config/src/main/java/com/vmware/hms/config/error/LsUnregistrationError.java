/*
 * Reports the LS_UNREG_FAILURE message id. It is the counterpart of LsRegistrationError, with the
 * same two constructor shapes, and passes null message arguments when none are given.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to unregister from the local Lookup Service.
 */
public class LsUnregistrationError extends VrConfigException {
   private static final long serialVersionUID = -7185888343866307084L;

   public LsUnregistrationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.LS_UNREG_FAILURE, msgArgs);
   }

   public LsUnregistrationError(String message, Throwable cause) {
      super(message, cause, Error.LS_UNREG_FAILURE, null);
   }
}
