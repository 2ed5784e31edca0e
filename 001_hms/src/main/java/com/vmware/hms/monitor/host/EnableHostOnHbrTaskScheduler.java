/*
 * Declares the operations that turn host IDs or ready-made parameter objects into asynchronous
 * per-host HBR tasks: enabling hosts at an HBR server, removing hosts from it, and removing an HBR
 * thumbprint from hosts. Every method returns one Future per scheduled task. The completion queue
 * and VC admin view are handed on to each task.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.monitor.host.task.EnableHostAtHbrParams;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostParams;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostsParams;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrParams;
import com.vmware.jvsl.sessions.net.VcServerView;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Future;

public interface EnableHostOnHbrTaskScheduler {

   /**
    * Builds one enable task per host ID, and every task gets the same HBR server UUID.
    */
   List<Future<Void>> scheduleEnableOfHostsAtHbr(Collection<String> hostVcMoIds, UUID hbrServerUuid,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView);

   List<Future<Void>> scheduleRemoveHbrThumbprintFromHosts(RemoveHbrThumbprintFromHostsParams params,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView);

   List<Future<Void>> scheduleEnableTasks(List<EnableHostAtHbrParams> enableTasks, Queue<Future<Void>> completionQueue,
         VcServerView vcAdminView);

   List<Future<Void>> scheduleRemoveHostFromHbrTasks(List<RemoveHostFromHbrParams> removeHostFromHbrTasks,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView);

   List<Future<Void>> scheduleRemoveOfHbrThumbprintTasks(List<RemoveHbrThumbprintFromHostParams> hbrThumbprintRemovalTasks,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView);
}
