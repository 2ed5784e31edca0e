/*
 * Enables one host on one HBR server and records the result in the database. run looks up the
 * server in the registry and hands off to initialEnableHostAtHbrServer. That method reads the
 * host's stored state, enables the host remotely through EnableHostOnHbrHelper, then calls
 * updateOrInsertHostEnabledAtHbr, which marks the host ACTIVE and either clears the pending-enable
 * flag on the existing host-server row or creates that row. The host-configured event is posted
 * only when the row is newly active and the host was not ACTIVE before the call. Exceptions are
 * logged rather than thrown to the caller.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.HostEntity.HostState;
import com.vmware.hms.db.repository.HbrHostRepository;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.monitor.host.HostCannotBeEnabledException;
import com.vmware.hms.monitor.host.HostInventoryManager;
import com.vmware.hms.monitor.host.HostNotSupportedException;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EnableHostAtHbrTaskRunner {

   private final Logger log = LoggerFactory.getLogger("hms.monitor.host" + EnableHostAtHbrTaskRunner.class.getSimpleName());

   /**
    * The three repositories hold the server, host and host-server rows; the registry maps a server
    * UUID to its HbrServer; the inventory manager supplies the host version that the remote enable
    * needs.
    */
   @Autowired private HbrServerRepository hbrServerRepository;
   @Autowired private HostRepository hostRepository;
   @Autowired private HbrHostRepository hbrHostRepository;
   @Autowired private ServerRegistryHms serverRegistry;
   @Autowired private HostInventoryManager hostInventoryManager;

   /**
    * Checks if the VR Server and the Host exist in the DB
    *
    * @return Current state of the host in the DB if both the VR Server and host are in the DB,
    * otherwise null
    */
   @Transactional(readOnly = true)
   private HostState checkExistHbrAndHost(UUID hbrServerUuid, String hostVcMoId) {
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
      HostEntity hostEntity = hostRepository.find(hostVcMoId);
      // A null result tells the caller there is nothing to enable. Otherwise the stored state is
      // returned so the caller can later tell whether the host was already ACTIVE.
      if (hbrServerEntity == null || hostEntity == null) {
         return null;
      } else {
         return hostEntity.getState();
      }
   }

   /**
    * Returns true only when this call is the first activation: an existing row still had
    * pendingEnable set, or a new row was created. It returns false when the row existed without
    * the flag, or when the server or host row is missing. In every case where a host is found, its
    * state is set to ACTIVE.
    */
   @Transactional(rollbackFor = Exception.class)
   private boolean updateOrInsertHostEnabledAtHbr(String hostVcMoId, UUID hbrServerUuid,
         String hbrHostMoId) {
      // try to find existing hbr host in the DB
      HbrHostEntity hbrHostEntity = hbrHostRepository.findByHostVcMoIdAndHbr(hostVcMoId,
            hbrServerUuid);
      if (hbrHostEntity != null) {
         HostEntity hostEntity = hbrHostEntity.getVcHost();
         if (HostState.ACTIVE != hostEntity.getState()) {
            hostEntity.setState(HostState.ACTIVE);
         }
         boolean firstActivationAtHbrServer;
         // The flag is cleared here, so a repeat call for the same row takes the else branch and
         // returns false, and the first activation is reported once.
         if (hbrHostEntity.isPendingEnable()) {
            hbrHostEntity.setPendingEnable(false);
            firstActivationAtHbrServer = true;
         } else {
            firstActivationAtHbrServer = false;
         }
         return firstActivationAtHbrServer;
      }

      // if hbrHostEntity is not found in the DB, create it
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
      HostEntity hostEntity = hostRepository.find(hostVcMoId);
      if (hbrServerEntity != null && hostEntity != null) {
         if (HostState.ACTIVE != hostEntity.getState()) {
            hostEntity.setState(HostState.ACTIVE);
         }
         hbrHostEntity = new HbrHostEntity();
         // The row id pairs the host's id on the HBR server, as returned by the remote enable,
         // with the server entity. It is not the VC MoId that was used for the lookup.
         hbrHostEntity.setId(new HbrHostEntity.Id(hbrHostMoId, hbrServerEntity));
         hbrHostEntity.setVcHost(hostEntity);
         hbrHostEntity.setHbrServer(hbrServerEntity);
         hbrHostRepository.create(hbrHostEntity);
         return true;
      }
      return false;
   }

   /**
    * Returns true only if the database step reports a first activation and the host's state before
    * this call was not ACTIVE. For example, a stored non-ACTIVE host that gets a new row returns
    * true, while a host already ACTIVE returns false even when its row is new.
    */
   private boolean initialEnableHostAtHbrServer(VcServerView vcAdminView, HbrServer hbrServer,
         UUID hbrServerUuid, String hostVcMoId) throws HostConfigFault, InvalidArgument,
         HostCannotBeEnabledException {
      HostState previousHostState = checkExistHbrAndHost(hbrServerUuid, hostVcMoId);
      if (previousHostState == null) {
         // the host and/or the VR server is not in the HMS DB, so there is nothing to enable
         return false;
      }
      HostSystem hostToEnable;
      // The stub is built from the VC MoId. getName is called outside the try, so an exception
      // from it skips the enable and reaches run's catch.
      ManagedObjectReference hostRef = new LocalVcMoRef(HostSystem.class, hostVcMoId);
      hostToEnable = vcAdminView.createStub(HostSystem.class, hostRef);


      String hostName = hostToEnable.getName();
      boolean successfulEnable = false;
      try {
         String hostVersion = hostInventoryManager.getHostVersion(hostRef);
         // If the helper throws one of the two caught exceptions, the database step never runs and
         // successfulEnable stays false.
         String hbrHostMoId = EnableHostOnHbrHelper.enableHostOnHbrServer(hostRef, hostVersion,
               hbrServer, vcAdminView, log);

         successfulEnable = updateOrInsertHostEnabledAtHbr(hostVcMoId, hbrServerUuid, hbrHostMoId);

         // This success line is logged even when updateOrInsertHostEnabledAtHbr returned false,
         // such as when the server or host row is missing.
         log.info("Host " + hostName + "(" + hostVcMoId + ")" + " enabled successfully" +
               " on VR Server " + hbrServer.getName() + "(" + hbrServer.getAddress() + ")");
      } catch (HostNotSupportedException e) {
         log.error("Error while enabling host " + hostVcMoId + " in VR Server " +
               hbrServer.getAddress(), e);
      } catch (HostCannotBeEnabledException e) {
         log.error("Error while enabling host " + hostVcMoId + " in VR Server " +
               hbrServer.getAddress(), e);
      }

      if (!successfulEnable || HostState.ACTIVE == previousHostState) {
         return false;
      }

      return true;
   }

   /**
    * The server name starts as null, so if the registry lookup throws or returns null, the warning
    * identifies the server by its UUID instead.
    */
   public void run(EnableHostAtHbrParams enableHostAtHbrParams, VcServerView vcAdminView) {
      String hbrServerName = null;
      try {
         HbrServer hbrServer = serverRegistry.getHbrServer(enableHostAtHbrParams.getHbrServerUuid());
         hbrServerName = hbrServer.getName();
         boolean firstActivationAtHbrServer = initialEnableHostAtHbrServer(vcAdminView, hbrServer,
               enableHostAtHbrParams.getHbrServerUuid(), enableHostAtHbrParams.getHostVcMoId());
         // The event is posted only on first activation, so repeated tasks for the same host and
         // server do not post it again.
         if (firstActivationAtHbrServer) {
            EnableHostOnHbrHelper.postHostConfiguredForHbrEvent(new LocalVcMoRef(HostSystem.class,
                  enableHostAtHbrParams.getHostVcMoId()), vcAdminView);
         }
      } catch (Exception e) {
         log.warn("Error while trying to enable host " + enableHostAtHbrParams.getHostVcMoId() +
               " on VR Server " + (hbrServerName != null
               ? hbrServerName
               : enableHostAtHbrParams.getHbrServerUuid()) + ": " + e, e);
      }
   }
}
