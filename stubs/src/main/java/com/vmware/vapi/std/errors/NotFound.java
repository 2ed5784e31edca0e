/* Stand-in for the service-API runtime's standard error NotFound: the entity named in the call does not exist. */
package com.vmware.vapi.std.errors;

public class NotFound extends StdError {
   private static final long serialVersionUID = 1L;

   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
