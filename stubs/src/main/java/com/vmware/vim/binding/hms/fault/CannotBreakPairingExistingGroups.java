/*
 * Stand-in for one of the replication server API's faults: CannotBreakPairingExistingGroups,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class CannotBreakPairingExistingGroups extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String address;
   private int port;
   private String name;
   private String uuid;

   public CannotBreakPairingExistingGroups() {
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

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
}
