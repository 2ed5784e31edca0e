/* Stand-in for the replication server's generated API (hms): GroupOperationError, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GroupOperationError {
   public Exception fault;
   public ManagedObjectReference group;

   public GroupOperationError() {
   }

   public GroupOperationError(ManagedObjectReference group, Exception fault) {
      this.group = group;
      this.fault = fault;
   }

   public Exception getFault() {
      return fault;
   }
   public void setFault(Exception fault) {
      this.fault = fault;
   }
   public ManagedObjectReference getGroup() {
      return group;
   }
   public void setGroup(ManagedObjectReference group) {
      this.group = group;
   }
}
