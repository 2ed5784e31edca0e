/*
 * Reports the ILLEGAL_ARGUMENTS message id. DbConfigurer throws it with the JDBC URL key as the
 * only message argument when the URL prefix is unknown.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * One of the provided HMS Config command arguments is illegal.
 */
public class IllegalArgumentError extends VrConfigException {
   private static final long serialVersionUID = -5472985655979113714L;

   public IllegalArgumentError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.ILLEGAL_ARGUMENTS, msgArgs);
   }
}
