/*
 * Serves replication statistics queries by reading time-series tables built from the shared
 * DatabaseConfig and handing each result to the caller's Future as an array. Most queries read one
 * series stored under the key "Vc", within the millisecond range given by the two Calendars.
 * Per-VM queries use the VM's managed object id as the key instead. getVmsInfo combines the
 * repository's list of primary VMs with their per-VM transferred-bytes series to report each VM's
 * byte total and its share of the sum over all listed VMs.
 */
package com.vmware.hms.statistics;

import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.table.Replications;
import com.vmware.hms.statistics.database.table.RpoViolations;
import com.vmware.hms.statistics.database.table.TargetSites;
import com.vmware.hms.statistics.database.table.TransferredBytes;
import com.vmware.hms.statistics.database.table.VrServers;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.adapters.StatisticsManagerBase;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.VmInfoData;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The injected fields stay null until the container wires them, so queries only work on a wired
 * instance.
 */
public class StatisticsManagerImpl extends StatisticsManagerBase implements StatisticsManager {

   final static Logger log = LoggerFactory.getLogger("hms.statistics");

   @Autowired
   private PrimaryVirtualMachineRepository primaryVmRepository;

   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private DatabaseConfig config;

   /**
    * serverGuid is passed unchanged to the base adapter.
    */
   public StatisticsManagerImpl(String serverGuid) {
      super(serverGuid);
   }

   /**
    * Two passes are needed: the first sums bytes per VM and overall, and only after that is the
    * overall total known for the percentages.
    */
   public void getVmsInfo(Calendar from, Calendar to, Future<VmInfoData[]> future) {
      final Set<VmInfoData> result = new HashSet<VmInfoData>();

      long totalBytesVc = 0L;
      TransferredBytes table = new TransferredBytes(config);
      final List<PrimaryVirtualMachineEntity> replications = readAllVmMoids();
      for (PrimaryVirtualMachineEntity replication : replications) {
         // Each VM's series is read by its vCenter moid, between from and to converted to epoch
         // milliseconds.
         Set<HistoricalData> vmPoints = table.fetch(replication.getVcVmMoId(), from.getTimeInMillis(),
               to.getTimeInMillis());

         long totalBytesVm = 0L;
         for (HistoricalData point : vmPoints) {
            totalBytesVm += point.value;
         }

         // The overall total counts only the VMs returned by the repository, not the "Vc" series.
         totalBytesVc += totalBytesVm;
         final VmInfoData vmData = new VmInfoData();
         vmData.bytes = totalBytesVm;
         // Builds a local vCenter reference of the VirtualMachine type from the stored moid.
         vmData.vmMoref = moRefFactory.toLocalVc(VirtualMachine.class, replication.getVcVmMoId());
         vmData.vmName = replication.getName();
         result.add(vmData);
      }

      for (VmInfoData vmData : result) {
         // For example, 250 bytes of a 1000-byte total gives 25.0. With a zero total every VM gets
         // 0.0 instead of a division by zero.
         vmData.bytesPercentage = totalBytesVc > 0
               ? ((double) vmData.bytes / totalBytesVc) * 100 // percentage value
               : 0.0;
      }

      // Array order follows HashSet iteration, so it is not tied to repository order.
      future.set(result.toArray(new VmInfoData[result.size()]));
   }

   public void getTransferredBytes(Calendar from, Calendar to, Future<HistoricalData[]> future) {
      TransferredBytes table = new TransferredBytes(config);
      // Reads the aggregate series stored under "Vc" rather than any single VM's series.
      Set<HistoricalData> result = table.fetch("Vc", from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   public void getTransferredBytesPerVm(ManagedObjectReference vm, Calendar from, Calendar to,
         Future<HistoricalData[]> future) {
      TransferredBytes table = new TransferredBytes(config);
      // Uses only the moid value of the reference, which is the same key getVmsInfo uses for
      // per-VM series.
      Set<HistoricalData> result = table.fetch(vm.getValue(), from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   /**
    * Follows the same fetch-and-set pattern as getTransferredBytes, but reads the RPO violations
    * table.
    */
   public void getRpoViolationsCount(Calendar from, Calendar to, Future<HistoricalData[]> future) {
      RpoViolations table = new RpoViolations(config);
      Set<HistoricalData> result = table.fetch("Vc", from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   public void getReplicationsCount(Calendar from, Calendar to, Future<HistoricalData[]> future) {
      Replications table = new Replications(config);
      Set<HistoricalData> result = table.fetch("Vc", from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   public void getVrServersCount(Calendar from, Calendar to, Future<HistoricalData[]> future) {
      VrServers table = new VrServers(config);
      Set<HistoricalData> result = table.fetch("Vc", from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   public void getTargetSitesCount(Calendar from, Calendar to, Future<HistoricalData[]> future) {
      TargetSites table = new TargetSites(config);
      Set<HistoricalData> result = table.fetch("Vc", from.getTimeInMillis(), to.getTimeInMillis());
      future.set(result.toArray(new HistoricalData[result.size()]));
   }

   @Transactional
   private List<PrimaryVirtualMachineEntity> readAllVmMoids() {
      // Supplies the VM list, each entry with a moid and a name, that getVmsInfo iterates.
      return primaryVmRepository.readAllVmMoIds();
   }
}
