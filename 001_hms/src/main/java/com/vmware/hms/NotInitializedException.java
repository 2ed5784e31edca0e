/*
 * Raised when a part of the server is used before it has been initialized (for example, the local
 * server registry before start-up has filled it in). Unchecked, so callers may catch it where they
 * expect it without every path declaring it.
 */
package com.vmware.hms;

public class NotInitializedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NotInitializedException(String message) {
      super(message);
   }
}
