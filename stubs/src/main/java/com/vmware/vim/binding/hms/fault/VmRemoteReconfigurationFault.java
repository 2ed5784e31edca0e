/*
 * Stand-in for one of the replication server API's faults: VmRemoteReconfigurationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmRemoteReconfigurationFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private String groupMoId;
   private String remoteTaskMoId;

   public VmRemoteReconfigurationFault() {
   }

   public VmRemoteReconfigurationFault(String message, String groupName, String groupMoId, String remoteTaskMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.groupMoId = groupMoId;
      this.remoteTaskMoId = remoteTaskMoId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public String getRemoteTaskMoId() {
      return remoteTaskMoId;
   }

   public void setRemoteTaskMoId(String remoteTaskMoId) {
      this.remoteTaskMoId = remoteTaskMoId;
   }
}
