/* Stand-in for the lookup-service library's fault for a service that is not registered. */
package com.vmware.jvsl.lookupsvc;

public class ServiceLookupException extends Exception {
   private static final long serialVersionUID = 1L;

   public ServiceLookupException(String message) {
      super(message);
   }

   public ServiceLookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
