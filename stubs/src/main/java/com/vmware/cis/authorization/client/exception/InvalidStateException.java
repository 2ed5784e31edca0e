/* Stand-in for the authorization client's exception raised when an operation is not valid in the
 * current state. */
package com.vmware.cis.authorization.client.exception;

public class InvalidStateException extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidStateException(String message) {
      super(message);
   }
}
