/*
 * Accepts a permission target type unless its MoRef type name begins with "Hms"; for example,
 * "HmsGroup" is rejected and "Datastore" is accepted.
 */
package com.vmware.hms.security.authorization;

import com.vmware.jvsl.security.authorization.PermissionsTargetValidator;

/**
 * Rejects permission target MoRef types starting with "Hms".
 *
 */
public class HmsPermissionsTargetValidator implements PermissionsTargetValidator {
  @Override
  public boolean isValidTarget(String moRefType) {
    return !moRefType.startsWith("Hms");
  }
}
