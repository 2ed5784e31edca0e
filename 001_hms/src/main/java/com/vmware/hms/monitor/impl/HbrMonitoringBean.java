/*
 * A base for monitoring beans bound to one HBR server, identified by the UUID given at
 * construction. getServerView fetches that server from the registry on every call and returns its
 * admin view as an HbrServerView. AbstractMonitoringBean then uses that view to reach the property
 * collector manager and subscribe.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Extension of {@link AbstractMonitoringBean} for all HBR monitors.
 */
public abstract class HbrMonitoringBean extends AbstractMonitoringBean {

   protected final UUID hbrServerUuid;

   public HbrMonitoringBean(ServerRegistryHms serverRegistry,
                            UUID hbrServerUUID) {
      super(serverRegistry);
      this.hbrServerUuid = hbrServerUUID;
   }

   /**
    * Returns the admin view of the monitored HBR server.
    *
    * @return Server view instance
    * @throws InterruptedException
    * if interrupted while getting the server
    * @throws ExecutionException
    * if the server could not be obtained
    */
   @Override
   protected HbrServerView getServerView() throws InterruptedException, ExecutionException {
      // Re-read from the registry on each subscribe. The cast throws ClassCastException if the
      // admin view is not an HbrServerView.
      return (HbrServerView) getServer().getAdminView();
   }

   protected HbrServer getServer() throws InterruptedException, ExecutionException {
      return getServerRegistry().getHbrServer(hbrServerUuid);
   }
}
