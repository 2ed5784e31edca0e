/*
 * Reports the UNABLE_TO_CREATE_USER message id. The two-argument constructor keeps the cause and
 * passes null message arguments to VrConfigException.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to create a local SSO Solution User.
 */
public class SolutionUserCreationError extends VrConfigException {
   private static final long serialVersionUID = 6252997606530964228L;

   public SolutionUserCreationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.UNABLE_TO_CREATE_USER, msgArgs);
   }

   public SolutionUserCreationError(String message, Throwable cause) {
      super(message, cause, Error.UNABLE_TO_CREATE_USER, null);
   }
}
