/*
 * Connection monitor for a replication (HBR) server: it gives the parent the server's name, the
 * fixed "hbrConnectionIssue" issue key and its own logger, and supplies as its fault an
 * HbrServerDisconnectedFault naming the server's address, port, name and uuid.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.net.AbstractSiteIssuesConnectionMonitor;
import com.vmware.hms.net.HbrServer;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.fault.HbrServerDisconnectedFault;

import org.slf4j.LoggerFactory;

public class HbrIssuesConnectionMonitor extends AbstractSiteIssuesConnectionMonitor {

   public HbrIssuesConnectionMonitor(HbrServer server, MoRef serverRef) {
      super(server, server.getName(), serverRef, "hbrConnectionIssue",
            LoggerFactory.getLogger("hms.remote.hbr.issuesConnectionMonitor"));
   }

   @Override
   protected Exception getFault() {
      HbrServer hbrServer = (HbrServer) server;
      return new HbrServerDisconnectedFault(
            "The replication management server could not establish connection to the replication server at '"
                  + server.getAddress() + ":" + server.getPort() + "'.",
            server.getAddress(), server.getPort(), hbrServer.getName(),
            hbrServer.getUUID() == null ? null : hbrServer.getUUID().toString());
   }
}
