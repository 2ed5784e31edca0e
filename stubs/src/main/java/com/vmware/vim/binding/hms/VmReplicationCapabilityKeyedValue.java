/* Stand-in for the replication server's generated API (hms): VmReplicationCapabilityKeyedValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Pairs a VM reference key with a capability value and an Exception fault.
 */
public class VmReplicationCapabilityKeyedValue {
   public Exception fault;
   public ManagedObjectReference key;
   public VmReplicationCapability value;

   public VmReplicationCapabilityKeyedValue() {
   }

   public VmReplicationCapabilityKeyedValue(Exception fault, ManagedObjectReference key, VmReplicationCapability value) {
      this.fault = fault;
      this.key = key;
      this.value = value;
   }

   public Exception getFault() {
      return fault;
   }
   public void setFault(Exception fault) {
      this.fault = fault;
   }
   public ManagedObjectReference getKey() {
      return key;
   }
   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }
   public VmReplicationCapability getValue() {
      return value;
   }
   public void setValue(VmReplicationCapability value) {
      this.value = value;
   }
}
