/* Stand-in for the virtualization API binding type event.EventHistoryCollector: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.event;

public interface EventHistoryCollector extends com.vmware.vim.binding.vim.event.HistoryCollector {
   com.vmware.vim.binding.vim.event.Event[] readNext(int maxCount);
}
