/*
 * Reports the UNABLE_TO_DELETE_USER message id. Both constructors take a cause, and the shorter
 * one passes null message arguments.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to delete local SSO Solution user.
 */
public class SolutionUserDeletionError extends VrConfigException {
   private static final long serialVersionUID = 1L;

   public SolutionUserDeletionError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.UNABLE_TO_DELETE_USER, msgArgs);
   }

   public SolutionUserDeletionError(String message, Throwable cause) {
      super(message, cause, Error.UNABLE_TO_DELETE_USER, null);
   }
}
