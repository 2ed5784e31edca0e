/*
 * Stand-in for one of the replication server API's site and server connection faults: AdminConnectionNotAuthenticatedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class AdminConnectionNotAuthenticatedFault extends ConnectionFault {
   private static final long serialVersionUID = 1L;

   public AdminConnectionNotAuthenticatedFault() {
   }

   public AdminConnectionNotAuthenticatedFault(String message, String address, int port) {
      setOriginalMessage(message);
      setMessage(message);
      setAddress(address);
      setPort(port);
   }
}
