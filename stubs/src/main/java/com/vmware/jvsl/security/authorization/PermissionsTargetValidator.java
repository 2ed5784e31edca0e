/* Stand-in for the security library's check of which object types carry permissions of their own. */
package com.vmware.jvsl.security.authorization;

public interface PermissionsTargetValidator {
   /** @return false for objects whose privileges are checked on the inventory root instead */
   boolean isValidTarget(String moRefType);
}
