/* Stand-in for the virtualization API binding type option.OptionManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.option;

public interface OptionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.option.OptionValue[] getSetting();
   void getSetting(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.option.OptionValue[]> f);
}
