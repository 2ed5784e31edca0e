/*
 * Starts the HMS HTTP server on the first context refresh and then announces the start to other
 * listeners. Spring supplies the event publisher through the setter before any refresh event
 * arrives. On refresh the server is started once, and an HttpServiceStartedEvent is published only
 * if start succeeds.
 */
package com.vmware.hms;

import com.vmware.vim.vmomi.server.http.impl.AbstractServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * Starts the HTTP server once the application context has been refreshed and then publishes an
 * {@link HttpServiceStartedEvent}. In Spring the ApplicationEventPublisherAware interface is called before the
 * ContextRefreshed event.
 */
public class HttpServiceStarter
      implements ApplicationEventPublisherAware, ApplicationListener<ContextRefreshedEvent>, Ordered {
   private static final Logger log = LoggerFactory.getLogger(HttpServiceStarter.class);

   private ApplicationEventPublisher applicationEventPublisher;

   @Autowired
   private AbstractServer httpServer;

   /**
    * Guards against a second ContextRefreshedEvent, since Spring publishes one on every refresh
    * and may pass child context events to parent listeners.
    */
   boolean started = false;

   @Override
   public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
      this.applicationEventPublisher = applicationEventPublisher;
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      if (!started) {
         startHttpService();
         // Set even when the start failed and was only logged, so a failed start is never retried
         // on a later refresh.
         started = true;
      }
   }

   private void startHttpService() {
      try {
         httpServer.start();
         log.info("\n\nHMS SERVER STARTED\n");
         // Published only after httpServer.start returns normally, so listeners can rely on the
         // server being up.
         applicationEventPublisher.publishEvent(new HttpServiceStartedEvent(this));
      } catch (Exception e) {
         log.error("Failed to start HTTP server: " + e.toString(), e);
      }
   }

   @Override
   public int getOrder() {
      // Spring runs Ordered listeners with lower values first, so this one follows any listener
      // for the same event that has a lower order.
      return 2;
   }
}
