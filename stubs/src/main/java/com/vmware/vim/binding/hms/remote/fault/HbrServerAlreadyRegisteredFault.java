/*
 * Stand-in for one of the replication server API's site and server connection faults: HbrServerAlreadyRegisteredFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrServerAlreadyRegisteredFault extends HbrServerFault {
   private static final long serialVersionUID = 1L;

   private String replicationTrafficAddress;
   private ManagedObjectReference hbrServer;

   public HbrServerAlreadyRegisteredFault() {
   }

   public String getReplicationTrafficAddress() {
      return replicationTrafficAddress;
   }

   public void setReplicationTrafficAddress(String replicationTrafficAddress) {
      this.replicationTrafficAddress = replicationTrafficAddress;
   }

   public ManagedObjectReference getHbrServer() {
      return hbrServer;
   }

   public void setHbrServer(ManagedObjectReference hbrServer) {
      this.hbrServer = hbrServer;
   }
}
