/*
 * Stand-in for one of the replication server API's site and server connection faults: ConnectionFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class ConnectionFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String address;
   private int port;

   public ConnectionFault() {
   }

   public ConnectionFault(String message, String address, int port) {
      setOriginalMessage(message);
      setMessage(message);
      this.address = address;
      this.port = port;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }
}
