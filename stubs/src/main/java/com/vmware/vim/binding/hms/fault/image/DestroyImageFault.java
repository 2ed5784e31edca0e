/*
 * Stand-in for one of the replication server API's image faults: DestroyImageFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.image;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class DestroyImageFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String groupName;

   public DestroyImageFault() {
   }

   public DestroyImageFault(String message, String groupMoId, String groupName) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupMoId = groupMoId;
      this.groupName = groupName;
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
}
