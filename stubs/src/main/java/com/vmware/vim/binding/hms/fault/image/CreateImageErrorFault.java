/*
 * Stand-in for one of the replication server API's image faults: CreateImageErrorFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.image;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class CreateImageErrorFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String hbrServerName;
   private String hbrServerAddress;

   public CreateImageErrorFault() {
   }

   public CreateImageErrorFault(String message, String groupMoId, String hbrServerName, String hbrServerAddress) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupMoId = groupMoId;
      this.hbrServerName = hbrServerName;
      this.hbrServerAddress = hbrServerAddress;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public String getHbrServerName() {
      return hbrServerName;
   }

   public void setHbrServerName(String hbrServerName) {
      this.hbrServerName = hbrServerName;
   }

   public String getHbrServerAddress() {
      return hbrServerAddress;
   }

   public void setHbrServerAddress(String hbrServerAddress) {
      this.hbrServerAddress = hbrServerAddress;
   }
}
