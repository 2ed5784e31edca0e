/* Stand-in for the replication server's generated API (hms): MoKeyedStringValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MoKeyedStringValue {
   public Exception fault;
   public ManagedObjectReference key;
   public String value;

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
   public String getValue() {
      return value;
   }
   public void setValue(String value) {
      this.value = value;
   }
}
