/* Stand-in for the replication server's generated API (hms): StatisticsManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Declares statistics queries over a from–to Calendar range, with no implementation in the stub.
 */
public interface StatisticsManager extends ManagedObject {
   VmInfoData[] getVmsInfo(Calendar from, Calendar to);
   HistoricalData[] getTransferredBytes(Calendar from, Calendar to);
   HistoricalData[] getTransferredBytesPerVm(ManagedObjectReference vm, Calendar from, Calendar to);
   HistoricalData[] getRpoViolationsCount(Calendar from, Calendar to);
   HistoricalData[] getReplicationsCount(Calendar from, Calendar to);
   HistoricalData[] getVrServersCount(Calendar from, Calendar to);
   HistoricalData[] getTargetSitesCount(Calendar from, Calendar to);
   ManagedObjectReference _getRef();
}
