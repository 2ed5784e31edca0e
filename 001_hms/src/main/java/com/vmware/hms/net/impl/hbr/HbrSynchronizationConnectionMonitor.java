/*
 * Acts as a connection monitor for one HBR server and starts a resync of that server each time a
 * connection is made. The sync runs on the shared scheduled thread pool, so the connect callback
 * returns at once. Disconnects are only logged, and certificate changes are ignored.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.net.HbrServer;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class HbrSynchronizationConnectionMonitor implements ConnectionMonitor {
   public final Logger log = LoggerFactory.getLogger("hms.net.hbr");

   private final HbrServer hbrServer;

   /**
    * This field and the executor are injected by Spring after construction, so onConnect relies on
    * that injection having happened.
    */
   @Autowired
   private HbrSynchronizer hbrSynchronizer;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService executor;

   private final String hmsThumbprint;

   /**
    * Create instance of connection monitor that would
    * trigger the synchronization on the connect.
    */
   public HbrSynchronizationConnectionMonitor(HbrServer hbrServer, String hmsThumbprint) {
      this.hbrServer = hbrServer;
      this.hmsThumbprint = hmsThumbprint;
   }

   @Override
   public void onDisconnect(String registrationID) {
      log.debug("On disconnect for HBR: " + hbrServer.getName());
   }

   @Override
   public void onConnect(String registrationID) {
      log.debug("On connect for HBR: " + hbrServer.getName());

      // Sync failures are logged as a warning rather than thrown, so a failed resync never reaches
      // the caller of onConnect; each later connect starts another attempt.
      executor.execute(() -> {
         try {
            hbrSynchronizer.syncHbrServer(hbrServer.getUUID(), hmsThumbprint);
         } catch (Exception e) {
            log.warn("Synchronization of reconnected VR Server " + hbrServer.getName() + " failed.", e);
         }
      });
   }

   @Override
   public void onCertificateChange(String registrationID) {
   }

}
