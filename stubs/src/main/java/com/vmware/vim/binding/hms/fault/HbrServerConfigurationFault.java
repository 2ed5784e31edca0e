/*
 * Stand-in for one of the replication server API's faults: HbrServerConfigurationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrServerConfigurationFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private ManagedObjectReference hbrServer;
   private String hbrServerUuid;
   private String hbrServerName;

   public HbrServerConfigurationFault() {
   }

   public HbrServerConfigurationFault(String message, String groupName, ManagedObjectReference hbrServer, String hbrServerUuid, String hbrServerName) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.hbrServer = hbrServer;
      this.hbrServerUuid = hbrServerUuid;
      this.hbrServerName = hbrServerName;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public ManagedObjectReference getHbrServer() {
      return hbrServer;
   }

   public void setHbrServer(ManagedObjectReference hbrServer) {
      this.hbrServer = hbrServer;
   }

   public String getHbrServerUuid() {
      return hbrServerUuid;
   }

   public void setHbrServerUuid(String hbrServerUuid) {
      this.hbrServerUuid = hbrServerUuid;
   }

   public String getHbrServerName() {
      return hbrServerName;
   }

   public void setHbrServerName(String hbrServerName) {
      this.hbrServerName = hbrServerName;
   }
}
