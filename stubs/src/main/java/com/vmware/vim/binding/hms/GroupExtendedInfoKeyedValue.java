/* Stand-in for the replication server's generated API (hms): GroupExtendedInfoKeyedValue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GroupExtendedInfoKeyedValue {
   public ManagedObjectReference key;
   public Group.ExtendedInfo value;

   public ManagedObjectReference getKey() {
      return key;
   }
   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }
   public Group.ExtendedInfo getValue() {
      return value;
   }
   public void setValue(Group.ExtendedInfo value) {
      this.value = value;
   }
}
