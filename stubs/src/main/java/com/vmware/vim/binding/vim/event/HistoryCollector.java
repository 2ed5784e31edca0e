/* Stand-in for the virtualization API binding type event.HistoryCollector: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.event;

public interface HistoryCollector extends com.vmware.vim.binding.vmodl.ManagedObject {
   void remove();
}
