/* Stand-in for the service-API runtime's standard error ResourceInaccessible: the service cannot reach a resource it needs right now. */
package com.vmware.vapi.std.errors;

public class ResourceInaccessible extends StdError {
   private static final long serialVersionUID = 1L;

   public ResourceInaccessible() {
   }

   public ResourceInaccessible(String message) {
      super(message);
   }
}
