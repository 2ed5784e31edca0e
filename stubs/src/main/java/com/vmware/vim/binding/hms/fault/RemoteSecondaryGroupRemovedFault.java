/*
 * Stand-in for one of the replication server API's faults: RemoteSecondaryGroupRemovedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class RemoteSecondaryGroupRemovedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;

   public RemoteSecondaryGroupRemovedFault() {
   }

   public RemoteSecondaryGroupRemovedFault(String message, String groupName) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }
}
