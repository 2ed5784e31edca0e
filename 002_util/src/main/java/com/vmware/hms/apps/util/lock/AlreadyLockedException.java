/*
 * LockingException subtype carrying only a message, letting callers catch this case separately.
 */
package com.vmware.hms.apps.util.lock;

public class AlreadyLockedException extends LockingException {
   private static final long serialVersionUID = 5098141329348641478L;

   public AlreadyLockedException(String message) {
      super(message);
   }
}
