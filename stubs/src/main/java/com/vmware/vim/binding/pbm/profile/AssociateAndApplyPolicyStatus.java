/* Stand-in for the storage-policy service's generated API: AssociateAndApplyPolicyStatus, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.MethodFault;

public class AssociateAndApplyPolicyStatus {
   public ServerObjectRef entity;
   public MethodFault fault;
   public AssociateAndApplyPolicyStatus.PolicyStatus status;

   public ServerObjectRef getEntity() {
      return entity;
   }
   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }
   public MethodFault getFault() {
      return fault;
   }
   public void setFault(MethodFault fault) {
      this.fault = fault;
   }
   public AssociateAndApplyPolicyStatus.PolicyStatus getStatus() {
      return status;
   }
   public void setStatus(AssociateAndApplyPolicyStatus.PolicyStatus status) {
      this.status = status;
   }

   public static enum PolicyStatus {
      success, failed, invalid;
   }
}
