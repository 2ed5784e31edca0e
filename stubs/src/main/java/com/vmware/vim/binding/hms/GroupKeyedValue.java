/* Stand-in for the replication server's generated API (hms): GroupKeyedValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GroupKeyedValue {
   public ManagedObjectReference key;
   public ManagedObjectReference value;

   public ManagedObjectReference getKey() {
      return key;
   }
   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }
   public ManagedObjectReference getValue() {
      return value;
   }
   public void setValue(ManagedObjectReference value) {
      this.value = value;
   }
}
