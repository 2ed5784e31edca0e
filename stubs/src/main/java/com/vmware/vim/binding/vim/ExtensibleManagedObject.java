/* Stand-in for the virtualization API binding type ExtensibleManagedObject: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ExtensibleManagedObject extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.CustomFieldsManager.Value[] getValue();
   com.vmware.vim.binding.vim.CustomFieldsManager.FieldDef[] getAvailableField();
   void setCustomValue(String key, String value);
   void getValue(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.CustomFieldsManager.Value[]> f);
   void getAvailableField(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.CustomFieldsManager.FieldDef[]> f);
   void setCustomValue(String key, String value, com.vmware.vim.vmomi.core.Future<Void> f);
}
