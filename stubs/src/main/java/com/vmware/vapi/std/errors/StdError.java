/* Stand-in for the service-API runtime's standard errors: common base of the errors a service-API service
 * raises; they cross the wire as faults of the remote-call runtime. */
package com.vmware.vapi.std.errors;

public class StdError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public StdError() {
   }

   public StdError(String message) {
      super(message);
   }
}
