/*
 * Stand-in for one of the replication server API's image faults: CreateFailoverImageFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.image;

public class CreateFailoverImageFault extends CreateImageErrorFault {
   private static final long serialVersionUID = 1L;

   public CreateFailoverImageFault() {
   }

   public CreateFailoverImageFault(String message, String groupMoId, String hbrServerName, String hbrServerAddress) {
      setOriginalMessage(message);
      setMessage(message);
      setGroupMoId(groupMoId);
      setHbrServerName(hbrServerName);
      setHbrServerAddress(hbrServerAddress);
   }
}
