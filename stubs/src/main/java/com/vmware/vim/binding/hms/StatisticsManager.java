/* Stand-in for the replication server's generated API (hms): StatisticsManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface StatisticsManager extends ManagedObject {
}
