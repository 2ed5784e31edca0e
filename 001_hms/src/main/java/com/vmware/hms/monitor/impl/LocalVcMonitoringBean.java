/*
 * Ties the subscription to the local VC connection. At HTTP service start the bean registers
 * itself as a connection monitor on the local VC admin view and then subscribes through the base
 * class. On disconnect, removeSubscription clears the stored future, so the subscribe on the next
 * connect is not blocked by the old one. After destroy, the disposed flag makes onConnect do
 * nothing.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalVC {@link AbstractMonitoringBean monitoring bean} provides
 * subscription creation / cancellation functionality for local vc objects.
 */
public abstract class LocalVcMonitoringBean extends AbstractMonitoringBean
      implements ConnectionMonitor {

   private final Logger logger = LoggerFactory.getLogger("hms.monitor");

   public LocalVcMonitoringBean(ServerRegistryHms serverRegistry) {
      super(serverRegistry);
   }

   /**
    * Returns the admin view of the local vc.
    *
    * @return PCM based server view instance
    * @throws InterruptedException
    * if interrupted while getting the view
    * @throws ExecutionException
    * Any error that occurred while getting the view
    */
   @Override
   protected VcServerView getServerView() throws InterruptedException,
   ExecutionException {
      return (VcServerView) getServerRegistry().getLocalVcServer().getAdminView();
   }

   /**
    * Removes the subscription when the connection to the local VC is lost.
    * @param registrationID
    * stub's key
    */
   @Override
   public void onDisconnect(String registrationID) {
      //try early to remove the subscription.
      super.removeSubscription();
   }

   @Override
   public void onConnect(String registrationID) {
      // Returns at once if a subscription is still held or the bean is disposed.
      super.subscribe();
   }

   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      try {
         // The bean registers as a monitor before the first subscribe, so connect and disconnect
         // callbacks reach it from then on. Any failure, including one from getting the view,
         // becomes an HMS runtime fault.
         getServerView().addMonitor(this);
         super.onApplicationEvent(event);
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault("Failed to start local VC monitoring bean",
               e);
      }
   }
}
