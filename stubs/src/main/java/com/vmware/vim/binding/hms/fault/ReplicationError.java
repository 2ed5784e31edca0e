/*
 * Stand-in for one of the replication server API's faults: ReplicationError,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class ReplicationError extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String groupName;
   private String details;

   public ReplicationError() {
   }

   public ReplicationError(String message, String groupMoId, String groupName, String details) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupMoId = groupMoId;
      this.groupName = groupName;
      this.details = details;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getDetails() {
      return details;
   }

   public void setDetails(String details) {
      this.details = details;
   }
}
