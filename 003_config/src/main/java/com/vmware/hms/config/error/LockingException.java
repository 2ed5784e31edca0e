/*
 * Reports the LOCK_FAILURE message id, as distinct from AlreadyLockedException, which carries
 * ALREADY_LOCKED. Constructors called without a cause or message arguments pass null for them.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * A locking error took place when attempting to modify the HMS setup-related critical section.
 */
public class LockingException extends VrConfigException {
   private static final long serialVersionUID = 798112812959426194L;

   public LockingException(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.LOCK_FAILURE, msgArgs);
   }

   public LockingException(String message, Throwable cause) {
      super(message, cause, Error.LOCK_FAILURE, null);
   }

   public LockingException(String message) {
      super(message, null, Error.LOCK_FAILURE, null);
   }
}
