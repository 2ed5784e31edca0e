/* Stand-in for the virtualization API binding type CustomFieldsManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface CustomFieldsManager extends com.vmware.vim.binding.vmodl.ManagedObject {

   public static class FieldDef {
   }

   public static class Value {
   }
}
