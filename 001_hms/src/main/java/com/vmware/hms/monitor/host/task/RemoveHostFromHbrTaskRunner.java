/*
 * Disables a host on one VR server through its HBR admin stub, then deletes the matching database
 * records. The remote remove runs first, and the database work in removeHbrHostEntity follows only
 * if it succeeds. A true result from removeHbrHostEntity leads run to discard the host's id from
 * the configure channel executor and to post an unconfigured event. Any failure in this sequence
 * is logged as a warning and never rethrown.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.repository.HbrHostRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.host.HostRemovedEvent;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.persistence.PersistenceContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.ChannelExecutor;
import com.vmware.vim.binding.hbr.replica.Host;

import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles "remove host from HBR" tasks.
 */
public class RemoveHostFromHbrTaskRunner {
   private final Logger log = LoggerFactory
         .getLogger("hms.monitor.host" + RemoveHostFromHbrTaskRunner.class.getSimpleName());

   @Autowired
   private HostRepository hostRepository;

   @Autowired
   private HbrHostRepository hbrHostRepository;

   @Autowired
   private PersistenceContext persistenceContext;

   /**
    * Injected by bean name rather than by type; run discards the host's VC id from it once the
    * records are removed.
    */
   @Resource(name = "configHostAtHbrChannelExecutor")
   private ChannelExecutor configHostAtHbrChannelExecutor;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private EventService eventService;

   public void run(
         RemoveHostFromHbrParams params,
         VcServerView vcAdminView) {
      // Declared outside the try so the warning can name the server when the lookup succeeded, and
      // fall back to the UUID when getHbrServer or getName failed.
      String hbrServerName = null;
      try {
         HbrServer hbrServer = serverRegistry.getHbrServer(params.getHbrServerUuid());
         hbrServerName = hbrServer.getName();
         HbrServerView vrView = (HbrServerView) hbrServer.getAdminView();
         // Builds a stub for the host's HBR managed object from the moref in params; remove is
         // called on it before any database change, so a remote failure leaves every record
         // untouched.
         Host host = vrView.createStub(
               Host.class,
               params.getHostHbrMoRef());
         host.remove();
         log.info(
               "Host " + params.getHostVcMoId() + " disabled from VR Server "
                     + hbrServer.getAddress());
         boolean hbrHostRemoved = removeHbrHostEntity(params.getHostVcMoId(),
               params.getHbrServerUuid());
         // The discard and the event happen only on true, which includes the case where the host
         // row itself is gone.
         if (hbrHostRemoved) {
            configHostAtHbrChannelExecutor.discardId(params.getHostVcMoId());
            EnableHostOnHbrHelper.postHostUnconfiguredForHbrEvent(
                  params.getHostVcMoId(), vcAdminView);
         }
      } catch (Exception e) {
         // Catches failures of removeHbrHostEntity too, so run never propagates an error to its
         // caller.
         log.warn("Error while disabling host " + params.getHostVcMoId()
               + " from VR Server "
               + ((hbrServerName != null) ? hbrServerName : params.getHbrServerUuid()) + ": " + e,
               e);
      }
   }

   /**
    * Removes the HBR host entity and, if the host is no longer enabled on any
    * VR server, finishes the clean-up of the host.
    *
    * @return false if no HBR host record exists or the host is still in use,
    *         true otherwise.
    */
   @Transactional
   private boolean removeHbrHostEntity(String hostVcMoId, UUID hbrServerUuid) {
      final HbrHostEntity hbrHostEntity = hbrHostRepository.findByHostVcMoIdAndHbr(hostVcMoId,
            hbrServerUuid);
      if (hbrHostEntity == null) {
         return false;
      }
      hbrHostRepository.remove(hbrHostEntity);

      log.info("Removed host record for " + hostVcMoId + " and VR server" + hbrServerUuid + ".");

      // Writes the delete to the database before the host entity is loaded and checked.
      persistenceContext.flush();

      final HostEntity hostEntity = hostRepository.find(hostVcMoId);

      // A missing host row still counts as success, because the per-server record was deleted, but
      // no HostRemovedEvent is logged.
      if (hostEntity == null) { // Quit if db entry does not exist
         return true;
      }

      // For a host in any other state the per-server record stays deleted, but false is returned.
      if (!HostEntity.HostState.REMOVED.equals(hostEntity.getState())
            && !HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
         return false;
      }

      // Check whether the host has other enabled VR servers
      if (hostEntity.getEnabledHbrServers() != null && !hostEntity.getEnabledHbrServers().isEmpty()) {
         return false;
      }

      if (HostEntity.HostState.REMOVED.equals(hostEntity.getState()))
      {
         // only REMOVED hosts are deleted from the hosts table,
         // DISALLOWED hosts keep their record
         hostRepository.remove(hostEntity);
         log.info("Removed record for removed host " + hostVcMoId + " - no longer enabled on any VR server.");
      }

      // Logged for both REMOVED and DISALLOWED hosts once no VR server is enabled; the event
      // carries the version returned by updateAggregateVersion.
      eventService.logEvent(new HostRemovedEvent(hostEntity.getVcMoId(),
            hostEntity.updateAggregateVersion()));

      return true;
   }
}
