/*
 * Message-only LockingException subtype that callers can catch apart from other locking failures.
 */
package com.vmware.hms.apps.util.lock;

public class BadTokenException extends LockingException {
   private static final long serialVersionUID = -6095780586165684094L;

   public BadTokenException(String message) {
      super(message);
   }
}
