/*
 * Shared names of VM methods to disable, and the reason ID that disableVmMethods in VcVmUtils
 * attaches to each disable request.
 */
package com.vmware.hms.gateway.vc;

public class VcConstants {

   public static final String[] DISABLED_METHODS_FOR_TEST_RECOVERY_VM = {
      "consolidateDisks", "destroy", "promoteDisks", "relocate", "removeAllSnapshots"
   };

   public static final String[] DISABLED_METHODS_FOR_REPLICATED_VM = {"markAsTemplate"};

   public static final String DISABLED_METHODS_REASON = "Disabled by HMS";

}
