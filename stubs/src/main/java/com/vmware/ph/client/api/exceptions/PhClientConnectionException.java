/* Stand-in for the telemetry client library: the upload service cannot be reached or its address
 * is not usable. */
package com.vmware.ph.client.api.exceptions;

public class PhClientConnectionException extends Exception {
   private static final long serialVersionUID = 1L;

   public PhClientConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
