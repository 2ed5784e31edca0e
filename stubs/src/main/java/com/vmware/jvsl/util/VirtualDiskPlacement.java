/* Stand-in for the helper library's disk placement from a device key: disk keys are laid out per
 * controller as 2000 + 16 * bus + unit, and the controller of bus n has key 1000 + n. */
package com.vmware.jvsl.util;

public class VirtualDiskPlacement {

   static final int FIRST_DISK_KEY = 2000;
   static final int FIRST_CONTROLLER_KEY = 1000;
   static final int UNITS_PER_CONTROLLER = 16;

   private final int controllerKey;
   private final int unitNumber;

   public VirtualDiskPlacement(int deviceKey) {
      if (deviceKey < FIRST_DISK_KEY) {
         throw new IllegalArgumentException("Not a disk device key: " + deviceKey);
      }
      final int offset = deviceKey - FIRST_DISK_KEY;
      this.controllerKey = FIRST_CONTROLLER_KEY + offset / UNITS_PER_CONTROLLER;
      this.unitNumber = offset % UNITS_PER_CONTROLLER;
   }

   public int getControllerKey() {
      return controllerKey;
   }

   public int getUnitNumber() {
      return unitNumber;
   }
}
