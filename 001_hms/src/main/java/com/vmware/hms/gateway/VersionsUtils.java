/*
 * Decides whether a version id is compatible with a given VMODL version. It first looks the id up
 * in the process-wide VMODL version map, in the other version's namespace, and uses that version's
 * own compatibility rule. If the id is not in the map, it compares the two as product versions
 * instead. Failures never propagate; they are logged and reported as not compatible.
 */
package com.vmware.hms.gateway;

import com.vmware.jvsl.util.ProductVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util that deals with vmodl version ids
 */
public class VersionsUtils {

  private static final Logger LOG = LoggerFactory.getLogger(VersionsUtils.class);

  /** Determines whether <code>versionId</code> is compatible with other */
  public static boolean isVersionCompatible(VmodlVersion other, String versionId) {
    // Stays false unless one of the checks below succeeds, so a version string that cannot be
    // parsed counts as incompatible.
    boolean compatible = false;

    // try locate version
    VmodlVersion version = findVmodlVersion(versionId, other.getNamespace());
    if (version != null) {
      compatible = version.isCompatible(other);
    } else {
      try {
        // The fallback requires versionId to be the same as or later than other's id in
        // ProductVersion ordering; equal versions count as compatible.
        compatible = new ProductVersion(versionId).compareTo(
              new ProductVersion(other.getVersionId())) >= 0;
      } catch (IllegalArgumentException exception) {
        LOG.warn("Failed to check version compatibility for '" + versionId + "'",
            exception);
      }
    }
    return compatible;
  }

  /**
   * Finds a vmodl version by version and namespace in the local vmodl version map.
   *
   * @return the vmodl version object found, NULL if no such is present.
   */
  private static VmodlVersion findVmodlVersion(String versionId,
         String wsdlNamespace) {
    // The map comes from the factory on every call, not from a cached copy.
    VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
    VmodlVersion version = versionMap.findVersion(wsdlNamespace, versionId);
    if (version == null) {
      // A miss is logged here even though the caller then tries the product version comparison.
      LOG.warn("Failed to find VMODL version for id: " + versionId);
    }
    return version;
  }
}
