/*
 * Removes a server's certificate thumbprint from one host through EnableHostOnHbrHelper, using a
 * stub built from the admin view, and logs the outcome. Any exception is logged as a warning and
 * not rethrown.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.HostSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveHbrThumbprintFromHostTaskRunner {

   private final Logger log = LoggerFactory.getLogger("hms.monitor.host" + RemoveHbrThumbprintFromHostTaskRunner.class.getSimpleName());

   public void run(RemoveHbrThumbprintFromHostParams params, VcServerView vcAdminView) {
      HostSystem hostToCleanUp = vcAdminView.createStub(HostSystem.class, params.getHostRef());
      // The name stays null if getName throws, and the warning then names the host by its
      // reference instead.
      String hostName = null;
      try {
         hostName = hostToCleanUp.getName();
         EnableHostOnHbrHelper.removeSslThumbprint(hostToCleanUp, params.getThumbprint());
         log.info("Host " + hostName + " was cleaned up from state for VR Server " + params.getHbrServerName());
      } catch (Exception e) {
         log.warn("Failed to cleanup host " + (hostName != null ? hostName : params.getHostRef()) + " state for VR Server " +
               params.getHbrServerName() + "(" + params.getHbrServerUuid() + "): " + e, e);
      }
   }
}
