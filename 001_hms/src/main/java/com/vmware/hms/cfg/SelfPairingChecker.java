/*
 * Keeps the local site's record of a pairing with itself in step with the local lookup service and
 * the local vCenter. init takes a lock keyed by the local site's UUID and runs initTx inside it,
 * releasing the lock even when initTx throws. initTx either builds the record from scratch and
 * announces the new peer, or compares each stored field with current values and overwrites only
 * those that differ, logging each change. updatePairedVcGuid re-syncs just the paired vCenter
 * UUID.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.app.event.PeerSiteAddedEvent;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.event.site.SiteNameChangedEvent;
import com.vmware.hms.eventlog.EventServiceImpl;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.ServiceInstance;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

public class SelfPairingChecker
{
   private static final Logger LOG = LoggerFactory.getLogger(SelfPairingChecker.class);

   /**
    * Injected by bean name; initTx copies it onto the local site entity on every run.
    */
   @Resource(name = "hmsThumbprint")
   private String localHmsThumbprint;

   @Autowired
   private HmsLocalServerRepository localServerRepository;

   @Autowired
   private LocalVcRepository localVcRepository;

   @Autowired
   private HmsServerRepository hmsServerRepository;

   @Autowired
   private EventServiceImpl eventService;

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   protected LookupServiceFactory lookupServiceFactory;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private ApplicationEventPublisher applicationEventPublisher;

   /**
    * Protected, so a subclass can change how the local thumbprint is applied; initTx calls it
    * before either branch.
    */
   protected void updateLocalThumbprint(LocalServerEntity localSiteEntity)
   {
      localSiteEntity.setThumbprint(CertificateThumbprint.fromString(localHmsThumbprint));
   }

   public void init() throws Exception
   {
      String lockToken = null;
      // Locking on the local site UUID string means two concurrent init calls cannot both find no
      // self record and both create one.
      lockToken = lockManager.lock(localServerRepository.getLocalSite().getUuidAsString());
      try {
         initTx();
      } finally {
         // The null check covers the case where lock returns no token, so release is never called
         // with null.
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }

   @Transactional
   public void initTx() throws Exception
   {

      LocalServerEntity localSiteEntity = localServerRepository.getLocalSite();
      LocalVcEntity localVcEntity = localVcRepository.getLocalVc();

      // The self record shares the local site's UUID, so this lookup returns null only on first
      // setup.
      HmsServerEntity selfHmsServer = hmsServerRepository.findByUUID(localSiteEntity.getUuid());
      updateLocalThumbprint(localSiteEntity);

      JvslLookupService lookupSvc = lookupServiceFactory.getLs();

      String localVcSiteName = localVcEntity.getSiteName();
      if (selfHmsServer == null) {
         // No self-pairing entry exists yet; create one pointing at the local lookup service.
         String hmsSelfServerMoid = IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix()
               + localSiteEntity.getUuid();
         selfHmsServer = new HmsServerEntity();
         selfHmsServer.setServer(new VmomiServerEntity());
         selfHmsServer.setUuid(localSiteEntity.getUuid());
         selfHmsServer.setServerName(localSiteEntity.getSiteName());
         selfHmsServer.setPairedVcUuid(localVcEntity.getUuidAsString());
         selfHmsServer.setPairedVcSiteName(localVcSiteName);
         selfHmsServer.setMoValue(hmsSelfServerMoid);
         selfHmsServer.setProxyUrl(null);
         selfHmsServer.setProtocol(Protocol.HTTPS);
         selfHmsServer.setServerAddress(lookupSvc.getLsUri().getHost());
         selfHmsServer.setServerPort(lookupSvc.getLsUri().getPort());
         selfHmsServer.getServer().setPath(lookupSvc.getLsUri().getPath());
         selfHmsServer.setCertificateThumbprint(CertificateThumbprint.fromString(lookupSvc.getThumbprint()));
         // A new self pairing starts its outgoing event log sequence at zero.
         selfHmsServer.setInitialOutgoingEventLogSequenceNumber(0L);
         selfHmsServer.setEnabled(true);

         hmsServerRepository.create(selfHmsServer);

         String localSiteUuid = localSiteEntity.getUuid().toString();
         // The peer-added event is published only on creation, with the local site UUID as a
         // string.
         applicationEventPublisher.publishEvent(new PeerSiteAddedEvent(localSiteUuid));
         LOG.info("Self-Pairing configured successfully");
      } else {
         // Thumbprints are compared through their string form against the string the lookup
         // service returns.
         if (!selfHmsServer.getThumbprint().toString().equals(lookupSvc.getThumbprint())) {
            selfHmsServer.setCertificateThumbprint(CertificateThumbprint.fromString(lookupSvc.getThumbprint()));
            LOG.info("Self-Pairing LS thumbprint updated.");
         }

         if (!selfHmsServer.getServerAddress().equals(lookupSvc.getLsUri().getHost())) {
            selfHmsServer.setServerAddress(lookupSvc.getLsUri().getHost());
            LOG.info("Self-Pairing LS address updated.");
         }

         if (selfHmsServer.getServerPort() != lookupSvc.getLsUri().getPort()) {
            selfHmsServer.setServerPort(lookupSvc.getLsUri().getPort());
            LOG.info("Self-Pairing LS port updated.");
         }

         // Objects.equals is used here because either path may be null.
         if (!Objects.equals(selfHmsServer.getServer().getPath(), lookupSvc.getLsUri().getPath())) {
            selfHmsServer.getServer().setPath(lookupSvc.getLsUri().getPath());
            LOG.info("Self-Pairing LS path updated.");
         }

         // Self pairing never goes through a proxy, so any stored proxy URL is cleared.
         if (selfHmsServer.getProxyUrl() != null) {
            selfHmsServer.setProxyUrl(null);
            LOG.info("Self-Pairing proxy URL updated.");
         }

         if (!localVcEntity.getUuidAsString().equals(selfHmsServer.getPairedVcUuid())) {
            selfHmsServer.setPairedVcUuid(localVcEntity.getUuidAsString());
            LOG.info("Self-Pairing vcUuid updated.");
         }

         if (!selfHmsServer.getServerName().equals(localSiteEntity.getSiteName())) {
            // On a site name mismatch, a change is signalled on the service-instance object and a
            // SiteNameChangedEvent is logged.
            changeMonitor.onObjectChange(new MoRef(ServiceInstance.class, "service-instance"),
                  ChangeRecord.ChangeType.update);
            eventService.logEvent(new SiteNameChangedEvent(localSiteEntity.getUuid().toString(),
               localSiteEntity.updateAggregateVersion(), localSiteEntity.getSiteName()));
         }
      }
   }

   @Transactional
   public void updatePairedVcGuid()
   {
      LocalServerEntity localSiteEntity = localServerRepository.getLocalSite();
      LocalVcEntity localVcEntity = localVcRepository.getLocalVc();

      // Expects the self record to exist, as initTx creates it.
      HmsServerEntity selfHmsServer = hmsServerRepository.findByUUID(localSiteEntity.getUuid());
      selfHmsServer.setPairedVcUuid(localVcEntity.getUuidAsString());
   }
}
