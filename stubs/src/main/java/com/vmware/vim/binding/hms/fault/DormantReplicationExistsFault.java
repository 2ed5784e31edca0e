/*
 * Stand-in for one of the replication server API's faults: DormantReplicationExistsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class DormantReplicationExistsFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vcVmName;

   public DormantReplicationExistsFault() {
   }

   public String getVcVmName() {
      return vcVmName;
   }

   public void setVcVmName(String vcVmName) {
      this.vcVmName = vcVmName;
   }
}
