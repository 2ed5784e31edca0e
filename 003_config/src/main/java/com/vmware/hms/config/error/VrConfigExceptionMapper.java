/*
 * Turns a remote error id into a typed VrConfigException whose message is localized from a
 * resource bundle. A static id-to-class table and the bundle are both loaded once, when the class
 * is initialized. buildVrConfigException reads both: it formats the bundle text with the caller's
 * arguments and then builds the mapped class by reflection. Ids missing from the table, and
 * reflection failures, fall back to a plain VrConfigException with the general failure id.
 */
package com.vmware.hms.config.error;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class VrConfigExceptionMapper {

    /**
     * Read-only after static init; only containsKey and get are used on it, so the insertion order
     * of the LinkedHashMap has no effect on lookups.
     */
    private static final Map<String, Class<? extends VrConfigException>> vrConfigExceptionErrorMap;
    private static final ResourceBundle vrConfigErrorMessages;
    static {
        Map<String, Class<? extends VrConfigException>> map = new LinkedHashMap<String, Class<? extends VrConfigException>>();
        map.put("com.vmware.vr.config.already_locked", AlreadyLockedException.class);
        map.put("com.vmware.vr.config.bad_or_missing_emdb_configuration", BadEmbbededDbConfigurationError.class);
        map.put("com.vmware.vr.config.bad_token", BadTokenException.class);
        map.put("com.vmware.vr.config.bad_or_missing_vc_extension", BadVcExtensionError.class);
        map.put("com.vmware.vr.config.unable_to_validate_certificate", CertificateValidationError.class);
        map.put("com.vmware.vr.config.ext_config_failure", ExtensionConfigurationError.class);
        map.put("com.vmware.vr.config.illegal_arguments", IllegalArgumentError.class);
        map.put("com.vmware.vr.config.lock_failure", LockingException.class);
        map.put("com.vmware.vr.config.lookupsvc_reg_failure", LsRegistrationError.class);
        map.put("com.vmware.vr.config.lookupsvc_unreg_failure", LsUnregistrationError.class);
        map.put("com.vmware.vr.config.remote_command_failure", RemoteFailure.class);
        map.put("com.vmware.vr.config.unable_to_create_user", SolutionUserCreationError.class);
        map.put("com.vmware.vr.config.unable_to_delete_user", SolutionUserDeletionError.class);
        map.put("com.vmware.vr.config.unable_to_update_user", SolutionUserUpdateError.class);
        map.put("com.vmware.vr.config.vc_permissions_failure", VcPermissionsManagementError.class);
        map.put("com.vmware.vr.config.invalid_credentials", InvalidCredentials.class);
        vrConfigExceptionErrorMap = map;
        
        // ResourceBundle.getBundle throws MissingResourceException if the bundle is absent, which
        // makes class initialization fail.
        vrConfigErrorMessages = ResourceBundle.getBundle("l10n/vr-config-messages");
    }
    
    /**
     * Never returns null; the caller decides whether to throw the result.
     */
    public static VrConfigException buildVrConfigException(String errorId, Throwable cause, List<String> errorArgs) {
        VrConfigException result;
        if (vrConfigExceptionErrorMap.containsKey(errorId)) {
            try {
                String errorMsg = null;
                if(vrConfigErrorMessages.containsKey(errorId)) {
                    errorMsg = vrConfigErrorMessages.getString(errorId);
                    if(errorArgs != null && !errorArgs.isEmpty()) {
                        // Arguments fill MessageFormat placeholders by position, e.g. text "Locked
                        // by {0}" with ["h1"] gives "Locked by h1"; with null or empty args the
                        // text is used unformatted.
                        errorMsg = MessageFormat.format(errorMsg, errorArgs.toArray(new String[errorArgs.size()]));
                    }
                }
                else {
                    errorMsg = "Remote failure.";
                }
                // Each mapped class must declare a (String, Throwable, List) constructor,
                // otherwise NoSuchMethodException sends control to the fallback below.
                result = vrConfigExceptionErrorMap.get(errorId).getDeclaredConstructor(String.class, Throwable.class, List.class)
                        .newInstance(errorMsg,cause, errorArgs);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                    | InvocationTargetException | IllegalArgumentException
                    | SecurityException e) {
                // Here the reflective exception becomes the cause, in place of the caller's cause.
                result = new VrConfigException("Remote failure while extracting the specific exception type.", e,
                        "com.vmware.vr.config.general_failure", errorArgs);
            }
        } else {
            // Unmapped ids keep the caller's cause and use the fixed message, without a bundle
            // lookup.
            result = new VrConfigException("Remote failure.", cause,
                    "com.vmware.vr.config.general_failure", errorArgs);
        }
        return result;
    }
}
