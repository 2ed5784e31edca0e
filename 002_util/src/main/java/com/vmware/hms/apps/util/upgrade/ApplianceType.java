/*
 * Maps the deployment scenario string reported by an appliance to one of three kinds, each
 * recording whether HBR and HMS are present. fromValue needs an exact match and throws
 * IllegalArgumentException for anything else, null included.
 */
package com.vmware.hms.apps.util.upgrade;

/**
 * Determine VR Appliance Type based on vSphere deployment scenario,
 * i.e. using deployment OVF properties set at initial VR deploy.
 */
enum ApplianceType {
   COMBINED("default", true, true),
   VRS("VRS", true, false),
   VRCS("VRCS", false, false);

   private final String value;
   final boolean hasHbr;
   final boolean hasHms;

   ApplianceType(String value, boolean hasHbr, boolean hasHms) {
      this.value = value;
      this.hasHbr = hasHbr;
      this.hasHms = hasHms;
   }

   static ApplianceType fromValue(String value) {
      for (ApplianceType x : values()) {
         if (x.value.equals(value)) {
            return x;
         }
      }
      throw new IllegalArgumentException("unknown appliance type [" + value + "]");
   }

   @Override public String toString() {
      // Returns the constant name, such as VRS or COMBINED, not the scenario value such as
      // "default".
      return name();
   }
}
