/*
 * Stand-in for one of the replication server API's site and server connection faults: WrongHmsServerFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class WrongHmsServerFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String address;
   private int port;
   private String name;
   private String uuid;
   private String remoteName;
   private String remoteUuid;
   private String expectedRemoteUuid;

   public WrongHmsServerFault() {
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

   public String getRemoteName() {
      return remoteName;
   }

   public void setRemoteName(String remoteName) {
      this.remoteName = remoteName;
   }

   public String getRemoteUuid() {
      return remoteUuid;
   }

   public void setRemoteUuid(String remoteUuid) {
      this.remoteUuid = remoteUuid;
   }

   public String getExpectedRemoteUuid() {
      return expectedRemoteUuid;
   }

   public void setExpectedRemoteUuid(String expectedRemoteUuid) {
      this.expectedRemoteUuid = expectedRemoteUuid;
   }
}
