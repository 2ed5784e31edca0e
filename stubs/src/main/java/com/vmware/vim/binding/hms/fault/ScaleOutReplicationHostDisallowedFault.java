/*
 * Stand-in for one of the replication server API's faults: ScaleOutReplicationHostDisallowedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class ScaleOutReplicationHostDisallowedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String groupName;
   private String hbrsrvuwId;
   private String details;

   public ScaleOutReplicationHostDisallowedFault() {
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

   public String getHbrsrvuwId() {
      return hbrsrvuwId;
   }

   public void setHbrsrvuwId(String hbrsrvuwId) {
      this.hbrsrvuwId = hbrsrvuwId;
   }

   public String getDetails() {
      return details;
   }

   public void setDetails(String details) {
      this.details = details;
   }
}
