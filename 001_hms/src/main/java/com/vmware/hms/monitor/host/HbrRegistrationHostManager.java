/*
 * Declares the entry points that work out which hosts need HBR configuration work and schedule it.
 * They cover initial enablement of hosts, thumbprint removal across hosts, and recomputing pending
 * work when an HBR server connection is refreshed.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostsParams;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.VcServerView;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Future;

public interface HbrRegistrationHostManager {

   List<Future<Void>> scheduleInitialEnableOfHostsAtHbr(UUID hbrServerUuid, Queue<Future<Void>> completionQueue,
         VcServerView vcAdminView);

   List<Future<Void>> scheduleRemoveHbrThumbprintFromHosts(RemoveHbrThumbprintFromHostsParams params,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView);

   /**
    * Returns futures only for the tasks this call scheduled, whether thumbprintChanged is true or
    * false.
    */
   List<Future<Void>> handleHbrConnectionRefresh(UUID hbrServerUuid, String hbrServerName, boolean thumbprintChanged,
         CertificateThumbprint oldThumbprint, Queue<Future<Void>> completionQueue, VcServerView vcAdminView);
}
