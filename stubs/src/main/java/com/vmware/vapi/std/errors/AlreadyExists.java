/* Stand-in for the service-API runtime's standard error AlreadyExists: the entity to create already exists. */
package com.vmware.vapi.std.errors;

public class AlreadyExists extends StdError {
   private static final long serialVersionUID = 1L;

   public AlreadyExists() {
   }

   public AlreadyExists(String message) {
      super(message);
   }
}
