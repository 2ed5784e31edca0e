/*
 * Reports the VC_PERMISSIONS_FAILURE message id. Both constructors take a cause, and the
 * two-argument form passes null message arguments to VrConfigException.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * HMS could not manage its permissions in vCenter.
 */
public class VcPermissionsManagementError extends VrConfigException {
   private static final long serialVersionUID = -3655868665178406885L;

   public VcPermissionsManagementError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.VC_PERMISSIONS_FAILURE, msgArgs);
   }

   public VcPermissionsManagementError(String message, Throwable cause) {
      super(message, cause, Error.VC_PERMISSIONS_FAILURE, null);
   }
}
