/*
 * Declares host inventory handling for a VC. It covers scheduling host processing and thumbprint
 * data updates, and reacting to host removal, disallowing, parent changes, maintenance mode and
 * hbrsrvuw service state. It also lists disallowed hosts, synchronizes removed hosts and reports a
 * host's version. A static helper chooses the thumbprint algorithm from a version string.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;

public interface HostInventoryManager {

   void scheduleHostProcessing(ManagedObjectReference host, boolean forceProcess, VcServerView vcAdminView);

   void scheduleHostThumbprintDataUpdate(ManagedObjectReference host, SslThumbprintInfo[] sslThumbprintInfos,
         VcServerView vcAdminView);

   void handleHostRemoved(ManagedObjectReference hostRef, VcServerView vcAdminView);

   void handleHostDisallowed(ManagedObjectReference hostRef, VcServerView vcAdminView);

   void handleHostParentUpdate(ManagedObjectReference hostRef, Object parent, VcServerView vcAdminView);

   void handleHostMaintenanceModeUpdate(ManagedObjectReference hostRef, boolean inMaintenanceModel,
         VcServerView vcAdminView);

   void handleHbrsrvuwServiceRuntimeStateChange(ManagedObjectReference hostRef, boolean running,
         VcServerView vcAdminView);

   Set<String> getDisallowedHosts();

   void synchronizeRemovedHosts(VcServerView vcAdminView) throws Exception;

   String getHostVersion(ManagedObjectReference hostRef);

   /**
    * Returns SHA1 when VcGateway.hostIsVersion65OrOlder accepts the version string and SHA256
    * otherwise. How a null or unparseable version maps is decided entirely by that check.
    */
   public static ThumbprintAlgorithm getHostThumbprintAlgorithm(String hostVersion) {
      return VcGateway.hostIsVersion65OrOlder(hostVersion) ? ThumbprintAlgorithm.SHA1 : ThumbprintAlgorithm.SHA256;
   }
}
