/* Stand-in for the virtualization API binding type ManagedEntity: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ManagedEntity extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   String getName();
   com.vmware.vim.binding.vmodl.ManagedObjectReference getParent();
   int[] getEffectiveRole();
   void getName(com.vmware.vim.vmomi.core.Future<String> f);

   public static enum Status {
      yellow;
   }
}
