/*
 * Pairs a group name with a list of per-VM recovery details. The list is kept and returned as the
 * same reference the constructor received.
 */
package com.vmware.hms.recovery;

import java.util.List;

public class RecoveryInfo {
   private String groupName;
   private List<VmRecoveryInfo> vms;

   public RecoveryInfo(String groupName, List<VmRecoveryInfo> vms) {
      this.groupName = groupName;
      this.vms = vms;
   }

   public String getGroupName() {
      return groupName;
   }

   public List<VmRecoveryInfo> getVms() {
      return vms;
   }
}
