/*
 * Stand-in for one of the replication server API's faults: AlreadyReplicatedVmWithInstanceUuid,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class AlreadyReplicatedVmWithInstanceUuid extends AlreadyReplicatedVmFault {
   private static final long serialVersionUID = 1L;

   private String instanceUuid;
   private String siteName;
   private String replicatedVmName;

   public AlreadyReplicatedVmWithInstanceUuid() {
   }

   public AlreadyReplicatedVmWithInstanceUuid(String message, String groupName, String groupMoId, String vmName, String instanceUuid, String siteName, String replicatedVmName) {
      setOriginalMessage(message);
      setMessage(message);
      setGroupName(groupName);
      setGroupMoId(groupMoId);
      setVmName(vmName);
      this.instanceUuid = instanceUuid;
      this.siteName = siteName;
      this.replicatedVmName = replicatedVmName;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }

   public String getReplicatedVmName() {
      return replicatedVmName;
   }

   public void setReplicatedVmName(String replicatedVmName) {
      this.replicatedVmName = replicatedVmName;
   }
}
