/*
 * Reacts to a certificate change on a replication server by storing the SHA-256 thumbprint of the
 * new certificate, then flagging every network-encrypted replication group served by that server
 * for reconfiguration. handleEvent first runs the thumbprint update under the server's lock. Only
 * if the server record exists does it load the affected group ids and, for each one, set the
 * group's configure flag under that group's lock and schedule an encryption sync. The returned
 * future completes once every per-group step has finished.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.CertificateChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.net.impl.hbr.HbrNetEncriptionSynchronizer;
import com.vmware.jvsl.util.SslUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class CertificateChangedEventHandler<E extends CertificateChangedEvent> extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<E>, HbrServerIdExtractor<E>
{
   /**
    * Supplied by the subclass, so log output names the concrete event handler.
    */
   private final Logger LOG;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private HbrNetEncriptionSynchronizer hbrNetEncriptionSynchronizer;

   /**
    * Package-private, so only subclasses in this package can create the handler and supply its
    * logger.
    */
   CertificateChangedEventHandler(Logger log) {
      LOG = log;
   }

   @Override
   public CompletableFuture<Void> handleEvent(E event) {
      final String hbrUuid = getHbrInfoEntityId(event);
      LOG.debug(event.getClass().getSimpleName()+" event received." +
         " Hbr server [" + hbrUuid + "] certificate: " + event.getCertificate());
      // The server lock token serializes this update with other locked work on the same server
      // record.
      return asyncExecuteLocked(HbrServerInfoEntity.getLockToken(hbrUuid), () -> updateHbrThumbprint(hbrUuid, event.getCertificate()))
         .thenCompose(thumbprintUpdated -> {
            // A missing server record yields false, in which case no groups are touched and the
            // future completes with null.
            if (!(boolean)thumbprintUpdated) {
               return CompletableFuture.completedFuture(null);
            }
            final List<String> groupIds = loadEncryptedReplications(hbrUuid);
            // Schedule completion of all replication block updates here.
            CompletableFuture<Void> lastCompletable = CompletableFuture.completedFuture(null);
            // Process each replication block individually.
            for (String id : groupIds) {
               // Each group's locked task starts right away in this loop, so the groups are
               // processed concurrently. thenCombine only joins the tasks, and if any step fails,
               // the combined future fails too.
               lastCompletable = lastCompletable.thenCombine(
                  // Register certificate update in replication group guarded by replication lock:
                  asyncExecuteLocked("VrServerCertificateChangedEventHandler.handleEvent("+ id +")", id,() -> setConfigureHbrManager(id))
                     .thenAccept(configureHbrManagerUpdated -> {
                        if (configureHbrManagerUpdated) {
                           // Sync is scheduled only when the group was found and flagged, so a
                           // group deleted since the query is skipped.
                           hbrNetEncriptionSynchronizer.scheduleSync(id);
                        }
                     }),
                  (t, u) -> null);
            }
            return lastCompletable;
         });
   }

   @Transactional
   boolean updateHbrThumbprint(final String hbrUuid, String certificate) {
      HbrServerInfoEntity hbrServerInfo = hbrServerInfoRepository.find(hbrUuid);
      if (hbrServerInfo == null) {
         LOG.warn("Received event for hbr " + hbrUuid + " certificate change, but hbr info entity was not found.");
         return false;
      }
      hbrServerInfo.setThumbprint(SslUtil.calcThumbprint(certificate, "SHA-256", true));
      return true;
   }

   @Transactional(readOnly = true)
   List<String> loadEncryptedReplications(final String hbrUuid) {
      return primaryGroupRepository.findNetEncryptedGroupIdsForHbrServer(hbrUuid);
   }

   @Transactional
   boolean setConfigureHbrManager(final String groupId) {
      PrimaryGroupEntity group = primaryGroupRepository.find(groupId);
      if (group == null) {
         LOG.warn("PrimaryGroupEntity[{}] not found.", groupId);
         return false;
      }
      group.setConfigureHbrManager(true);
      return true;
   }

}
