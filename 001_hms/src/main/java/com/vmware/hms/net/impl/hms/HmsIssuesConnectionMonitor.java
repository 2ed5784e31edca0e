/*
 * Connection monitor for a remote HMS server: it gives the parent a fixed issue key and its own
 * logger, and supplies as its fault an HmsConnectionFault naming the server's address and port.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.net.AbstractSiteIssuesConnectionMonitor;
import com.vmware.hms.net.HmsServer;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.remote.fault.HmsConnectionFault;

import org.slf4j.LoggerFactory;

public class HmsIssuesConnectionMonitor extends AbstractSiteIssuesConnectionMonitor {

   public HmsIssuesConnectionMonitor(HmsServer server, String siteName, MoRef serverRef) {
      super(server, siteName, serverRef, "hmsConnectionIssue",
            LoggerFactory.getLogger("hms.remote.hms.issuesConnectionMonitor"));
   }

   @Override
   protected Exception getFault() {
      // A new fault is built on each call, so its address, port and message always come from the
      // server's current values.
      HmsConnectionFault fault = new HmsConnectionFault();
      fault.setAddress(server.getAddress());
      fault.setPort(server.getPort());
      fault
            .setMessage("vSphere Replication Management Server could not establish connection to remote vSphere Replication Management Server at '"
                  + server.getAddress() + ":" + server.getPort() + "'.");
      return fault;
   }
}
