/* Stand-in for the session library's "not initialized" fault: thrown when local site/VC data is missing.
 * Unchecked: callers (bean factory methods, repository interfaces) pass it on undeclared. */
package com.vmware.jvsl.sessions;

public class NotInitializedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NotInitializedException() {
   }

   public NotInitializedException(String message) {
      super(message);
   }

   public NotInitializedException(String message, Throwable cause) {
      super(message, cause);
   }

   public NotInitializedException(Throwable cause) {
      super(cause);
   }
}
