/*
 * Reports the UNABLE_TO_UPDATE_USER message id. Both constructors accept a cause, and the
 * two-argument form leaves the message arguments null.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to modify local SSO Solution user.
 */
public class SolutionUserUpdateError extends VrConfigException {
   private static final long serialVersionUID = 1L;

   public SolutionUserUpdateError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.UNABLE_TO_UPDATE_USER, msgArgs);
   }

   public SolutionUserUpdateError(String message, Throwable cause) {
      super(message, cause, Error.UNABLE_TO_UPDATE_USER, null);
   }
}
