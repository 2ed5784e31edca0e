/*
 * Stand-in for the generated property-path constants of the virtualization manager's virtual
 * machine type: each constant is the dotted path of a property, as the property collector takes it.
 */
package com.vmware.vim.constants.vim;

public final class VIRTUAL_MACHINE {

   private VIRTUAL_MACHINE() {
   }

   public static final class CONFIG_ {
      public static final String FILES = "config.files";

      private CONFIG_() {
      }

      public static final class HARDWARE_ {
         public static final String DEVICE = "config.hardware.device";

         private HARDWARE_() {
         }
      }
   }
}
