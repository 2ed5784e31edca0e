/*
 * The checked exception of the server's own code: a message, a cause or both, passed straight
 * through to Exception. Subclasses name the particular failure.
 */
package com.vmware.hms;

public class HmsException extends Exception {

   private static final long serialVersionUID = 1L;

   public HmsException() {
      super();
   }

   public HmsException(String message) {
      super(message);
   }

   public HmsException(String message, Throwable cause) {
      super(message, cause);
   }

   public HmsException(Throwable cause) {
      super(cause);
   }
}
