/*
 * Reports the ALREADY_LOCKED message id. The one-argument constructor leaves the cause and message
 * arguments null; the three-argument one passes both to VrConfigException unchanged.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * The HMS configuration is already locked and set up.
 */
public class AlreadyLockedException extends VrConfigException {
   private static final long serialVersionUID = 5098141329348641478L;

   public AlreadyLockedException(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.ALREADY_LOCKED, msgArgs);
   }

   public AlreadyLockedException(String message) {
      super(message, null, Error.ALREADY_LOCKED, null);
   }
}
