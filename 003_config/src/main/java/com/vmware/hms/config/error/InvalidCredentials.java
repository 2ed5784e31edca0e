/*
 * Reports the INVALID_CREDENTIALS message id; the message, cause and message arguments are all
 * handed to VrConfigException unchanged.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * The SSO Credentials are invalid preventing operations against VC requiring SSO.
 */
public class InvalidCredentials extends VrConfigException {
   private static final long serialVersionUID = 5098141329348641478L;

   public InvalidCredentials(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.INVALID_CREDENTIALS, msgArgs);
   }
}
