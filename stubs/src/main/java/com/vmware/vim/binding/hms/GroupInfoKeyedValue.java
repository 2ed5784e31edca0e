/* Stand-in for the replication server's generated API (hms): GroupInfoKeyedValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GroupInfoKeyedValue {
   public HmsMethodFault fault;
   public ManagedObjectReference key;
   public Group.Info value;

   public HmsMethodFault getFault() {
      return fault;
   }
   public void setFault(HmsMethodFault fault) {
      this.fault = fault;
   }
   public ManagedObjectReference getKey() {
      return key;
   }
   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }
   public Group.Info getValue() {
      return value;
   }
   public void setValue(Group.Info value) {
      this.value = value;
   }
}
