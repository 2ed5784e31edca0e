/*
 * Stand-in for one of the replication server API's faults: LwdEncryptionNotAppliedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class LwdEncryptionNotAppliedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;

   public LwdEncryptionNotAppliedFault() {
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }
}
