/* Stand-in for the storage-DRS replica-move API of the replication server: SdrsServiceInstanceContent, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("HmsSdrsServiceInstanceContent")
public class SdrsServiceInstanceContent {
   public String instanceUuid;
   public ManagedObjectReference replicaMoveManager;
   public ManagedObjectReference sessionManager;
   public String solutionUsername;

   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
   public ManagedObjectReference getReplicaMoveManager() {
      return replicaMoveManager;
   }
   public void setReplicaMoveManager(ManagedObjectReference replicaMoveManager) {
      this.replicaMoveManager = replicaMoveManager;
   }
   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }
   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }
   public String getSolutionUsername() {
      return solutionUsername;
   }
   public void setSolutionUsername(String solutionUsername) {
      this.solutionUsername = solutionUsername;
   }
}
