/*
 * Reports the EXT_CONFIG_FAILURE message id. Three constructors cover message only, message with
 * cause, and message with cause and arguments; whatever is left out reaches VrConfigException as
 * null.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

/**
 * Failed to configure the vCenter extension.
 */
public class ExtensionConfigurationError extends VrConfigException {
   private static final long serialVersionUID = -3342946653110329605L;

   public ExtensionConfigurationError(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.EXT_CONFIG_FAILURE, msgArgs);
   }

   public ExtensionConfigurationError(String message, Throwable cause) {
      super(message, cause, Error.EXT_CONFIG_FAILURE, null);
   }

   public ExtensionConfigurationError(String message) {
      super(message, null, Error.EXT_CONFIG_FAILURE, null);
   }
}
