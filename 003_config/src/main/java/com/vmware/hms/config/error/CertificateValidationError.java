/*
 * Reports the UNABLE_TO_VALIDATE_CERTIFICATE message id. Both constructors take a cause, and the
 * two-argument one passes null message arguments.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Used when problems are encountered with certificates.
 */
public class CertificateValidationError extends VrConfigException {
   private static final long serialVersionUID = 7804602477075266549L;

   public CertificateValidationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.UNABLE_TO_VALIDATE_CERTIFICATE, msgArgs);
   }

   public CertificateValidationError(String message, Throwable cause) {
      super(message, cause, Error.UNABLE_TO_VALIDATE_CERTIFICATE, null);
   }
}
