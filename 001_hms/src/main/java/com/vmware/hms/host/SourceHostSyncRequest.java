/*
 * Base class for a background host sync request. run resolves the target with getTarget and then
 * applies doSync to it, and subclasses supply both steps. targetId is the key SourceHostSyncTask
 * uses to queue requests, so requests that share it run one after another.
 */
package com.vmware.hms.host;

import org.slf4j.Logger;

/**
 * The asynchronous event handling is accompanied by synchronization requests
 * aimed at ensuring the hosts information is synchronized in the background.
 * @param <T> the target on which the synchronizing changes will be applied
 */
abstract class SourceHostSyncRequest<T> {

   final Logger LOG;

   /** The targetId *conflicting* synchronization tasks operate on */
   final String targetId;

   /** The peer HMS site to be synced */
   final String peerSiteId;

   /** The list of peer HMS site hosts whose tracked state to synced */
   final String peerSiteHostIds[];


   /**
    * @param log a logger
    * @param targetId the target id on which the synchronization operations will run
    * @param peerSiteId the peerSiteId for which *all* hosts will be synced
    * @param peerSiteHostIds a list of peer HMS site host
    */
   SourceHostSyncRequest(Logger log, String targetId, String peerSiteId, String ...peerSiteHostIds) {
      // targetId is required because it keys the request queue; peerSiteId and the host ids are
      // not checked.
      if (targetId == null) {
         throw new IllegalArgumentException();
      }

      LOG = log;
      this.targetId = targetId;
      this.peerSiteId = peerSiteId;
      this.peerSiteHostIds = peerSiteHostIds;
   }

   void run(HostCertificateService service) {
      LOG.debug(this + " process ...");

      // getTarget runs first; a TargetNotFoundException thrown there or in doSync makes the
      // processor drop the request instead of retrying it.
      doSync(service, getTarget(service));

      LOG.debug(this + " process ..." + "OK");
   }

   abstract T getTarget(HostCertificateService service);

   abstract void doSync(HostCertificateService service, T target);

   /**
    * Caught separately by SourceHostSyncTask's processor, which logs it and does not reschedule.
    */
   static class TargetNotFoundException extends RuntimeException {

      TargetNotFoundException(String message) {
         super(message);
      }
   }
}
