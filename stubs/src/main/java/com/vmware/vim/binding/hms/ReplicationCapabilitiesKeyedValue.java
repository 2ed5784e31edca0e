/* Stand-in for the replication server's generated API (hms): ReplicationCapabilitiesKeyedValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ReplicationCapabilitiesKeyedValue {
   public Exception fault;
   public ManagedObjectReference key;
   public ReplicationCapabilities value;

   public ReplicationCapabilitiesKeyedValue() {
   }

   public ReplicationCapabilitiesKeyedValue(Exception fault, ManagedObjectReference key, ReplicationCapabilities value) {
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
   public ReplicationCapabilities getValue() {
      return value;
   }
   public void setValue(ReplicationCapabilities value) {
      this.value = value;
   }
}
