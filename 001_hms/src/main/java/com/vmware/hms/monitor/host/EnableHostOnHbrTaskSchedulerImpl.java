/*
 * Schedules HBR host configuration work on one shared channel executor. Each parameter object is
 * wrapped in a Runnable that calls the matching task runner with the VC admin view. The public
 * methods loop over their input, call one of three private single-task helpers, and collect the
 * returned futures in input order. Every submission is keyed by a host identifier, so enable,
 * remove and thumbprint-removal tasks for one host share a key. The completion queue is passed to
 * the executor unchanged.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.monitor.host.task.EnableHostAtHbrParams;
import com.vmware.hms.monitor.host.task.EnableHostAtHbrTaskRunner;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostParams;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostTaskRunner;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostsParams;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrParams;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrTaskRunner;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.ChannelExecutor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

public class EnableHostOnHbrTaskSchedulerImpl implements EnableHostOnHbrTaskScheduler {

   /**
    * This single executor serves all three task kinds. It is injected by bean name rather than by
    * type.
    */
   @Resource(name = "configHostAtHbrChannelExecutor")
   private ChannelExecutor configHostAtHbrChannelExecutor;

   @Autowired
   private EnableHostAtHbrTaskRunner enableHostAtHbrTaskRunner;

   @Autowired
   private RemoveHostFromHbrTaskRunner removeHostFromHbrTaskRunner;

   @Autowired
   private RemoveHbrThumbprintFromHostTaskRunner removeHbrThumbprintFromHostTaskRunner;

   private Future<Void> scheduleEnableOfHostAtHbr(final EnableHostAtHbrParams params,
         Queue<Future<Void>> completionQueue, final VcServerView vcAdminView) {
      // The channel key is the host's VC managed object ID taken from the parameters.
      return configHostAtHbrChannelExecutor.submit(params.getHostVcMoId(), new Runnable() {
         @Override
         public void run() {
            // This runs later on an executor thread, which is why params and vcAdminView are
            // captured as final by the anonymous class.
            enableHostAtHbrTaskRunner.run(params, vcAdminView);
         }
      }, null, completionQueue);
   }

   @Override
   public List<Future<Void>> scheduleEnableOfHostsAtHbr(Collection<String> hostVcMoIds, UUID hbrServerUuid,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView) {
      // An empty host collection gives an empty list and schedules nothing. A null collection
      // throws NullPointerException at the loop.
      List<Future<Void>> scheduledTasks = new ArrayList<>();

      for (String hostVcMoId : hostVcMoIds) {
         // A duplicate ID in the collection is not filtered, so it schedules a second task for the
         // same host.
         Future<Void> scheduledTask = scheduleEnableOfHostAtHbr(new EnableHostAtHbrParams(hostVcMoId, hbrServerUuid),
               completionQueue, vcAdminView);
         scheduledTasks.add(scheduledTask);
      }

      return scheduledTasks;
   }

   private Future<Void> scheduleRemoveHostFromHbr(final RemoveHostFromHbrParams params,
         Queue<Future<Void>> completionQueue, final VcServerView vcAdminView) {
      return configHostAtHbrChannelExecutor.submit(params.getHostVcMoId(), new Runnable() {
         @Override
         public void run() {
            removeHostFromHbrTaskRunner.run(params, vcAdminView);
         }
      }, null, completionQueue);
   }

   private Future<Void> scheduleRemoveHbrThumbprintFromHost(final RemoveHbrThumbprintFromHostParams params,
         Queue<Future<Void>> completionQueue, final VcServerView vcAdminView) {
      // The key comes from the host reference's value, whereas the other helpers key by
      // getHostVcMoId().
      return configHostAtHbrChannelExecutor.submit(params.getHostRef().getValue(), new Runnable() {
         @Override
         public void run() {
            removeHbrThumbprintFromHostTaskRunner.run(params, vcAdminView);
         }
      }, null, completionQueue);
   }

   @Override
   public List<Future<Void>> scheduleRemoveHbrThumbprintFromHosts(RemoveHbrThumbprintFromHostsParams params,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView) {
      // Fans one multi-host parameter object out into one per-host object, copying the server
      // UUID, name and thumbprint into each. The list is presized to the number of host
      // references.
      List<Future<Void>> scheduledTasks = new ArrayList<>(params.getHostRefs().size());

      for (ManagedObjectReference hostRef : params.getHostRefs()) {
         Future<Void> scheduledTask = scheduleRemoveHbrThumbprintFromHost(new RemoveHbrThumbprintFromHostParams(
               hostRef, params.getHbrServerUuid(), params.getHbrServerName(), params.getThumbprint()), completionQueue,
               vcAdminView);
         scheduledTasks.add(scheduledTask);
      }

      return scheduledTasks;
   }

   @Override
   public List<Future<Void>> scheduleEnableTasks(List<EnableHostAtHbrParams> enableTasks,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView) {
      // Futures keep input order, so result index i belongs to enableTasks index i.
      List<Future<Void>> scheduledTasks = new ArrayList<>(enableTasks.size());

      for (EnableHostAtHbrParams enableTask : enableTasks) {
         Future<Void> scheduledTask = scheduleEnableOfHostAtHbr(enableTask, completionQueue, vcAdminView);
         scheduledTasks.add(scheduledTask);
      }

      return scheduledTasks;
   }

   @Override
   public List<Future<Void>> scheduleRemoveHostFromHbrTasks(List<RemoveHostFromHbrParams> removeHostFromHbrTasks,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView) {
      // Same pattern as scheduleEnableTasks: one future per removal task, in input order.
      List<Future<Void>> scheduledTasks = new ArrayList<>(removeHostFromHbrTasks.size());

      for (RemoveHostFromHbrParams removeHostFromHbrTask : removeHostFromHbrTasks) {
         Future<Void> scheduledTask = scheduleRemoveHostFromHbr(removeHostFromHbrTask, completionQueue, vcAdminView);
         scheduledTasks.add(scheduledTask);
      }

      return scheduledTasks;
   }

   @Override
   public List<Future<Void>> scheduleRemoveOfHbrThumbprintTasks(
         List<RemoveHbrThumbprintFromHostParams> hbrThumbprintRemovalTasks, Queue<Future<Void>> completionQueue,
         VcServerView vcAdminView) {
      // One thumbprint-removal future per input element, in input order. An empty list schedules
      // nothing.
      List<Future<Void>> scheduledTasks = new ArrayList<>(hbrThumbprintRemovalTasks.size());

      for (RemoveHbrThumbprintFromHostParams hbrThumbprintRemovalTask : hbrThumbprintRemovalTasks) {
         Future<Void> scheduledTask = scheduleRemoveHbrThumbprintFromHost(hbrThumbprintRemovalTask, completionQueue,
               vcAdminView);
         scheduledTasks.add(scheduledTask);
      }

      return scheduledTasks;
   }
}
