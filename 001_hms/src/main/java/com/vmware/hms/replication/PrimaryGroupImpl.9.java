/*
 * Keeps a primary replication group's stored state in step with events from its source VMs and its
 * replication server. Each static helper takes the group as self and reloads its
 * PrimaryGroupEntity through primaryGroupRepository. It then changes the entity and, depending on
 * the operation, persists it, queues an issue recalculation, notifies the change monitor or logs
 * an event through eventService. VM change handlers find entity VMs whose vCenter VM MoId equals
 * the value of the given reference. Removal gathers HBR server details before deleting issues,
 * group instances and the group row, and HBR server info is rebuilt from the server's extended
 * info before it is stored.
 */
package com.vmware.hms.replication;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupConfigurationStateUpdatedEvent;
import com.vmware.hms.event.group.VmNameChangedEvent;
import com.vmware.hms.event.group.VmVirtualHardwareVersionChangedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;

/**
 * Spring injects the autowired repositories and services into every instance, and preConstruction
 * makes them available before the constructor body runs.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity>
         implements PrimaryGroup, ConfigurableObject {

   protected final static Logger log;
   /**
    * Passed as the site UUID in configuration state events and used to derive the broker UUID for
    * host-based HBR servers.
    */
   protected final UUID destinationSiteUuid;
   @Autowired
   private IssueRepository issueRepository;
   @Autowired
   protected PrimaryGroupRepository primaryGroupRepository;
   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;
   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;
   @Autowired
   private PrimaryGroupInstanceRepository groupInstanceInfoRepository;
   @Autowired
   EventService eventService;

   /**
    * Holds both the previous and the new RPO violation values plus the first VM's vCenter MoId, so
    * a caller can tell whether the group entered or left violation after the entity has already
    * been overwritten.
    */
   private static class UpdateRpoViolationResult {
      private final int lastRpoViolation;
      private final int newRpoViolation;
      private final String vcVmMoId;

      public UpdateRpoViolationResult(int lastRpoViolation, int newRpoViolation,
            String vcVmMoId) {
         super();
         this.lastRpoViolation = lastRpoViolation;
         this.newRpoViolation = newRpoViolation;
         this.vcVmMoId = vcVmMoId;
      }

      public int getLastRpoViolation() {
         return lastRpoViolation;
      }

      public int getNewRpoViolation() {
         return newRpoViolation;
      }

      public String getVcVmMoId() {
         return vcVmMoId;
      }
   }

   /**
    * Captured before the group is deleted. When no HBR info is linked, isHbrInfoFound is false and
    * uuId, hbrUuid and groupId stay null, while childMos is always filled.
    */
   private static class Properties {

      private boolean isHbrInfoFound;
      private UUID uuId;
      private String hbrUuid;
      private String groupId;
      private List<ManagedObjectReference> childMos;

      Properties(boolean foundHbrInfo, UUID uuId, String hbrUuid, String groupId,
            List<ManagedObjectReference> childMos) {
         super();
         this.isHbrInfoFound = foundHbrInfo;
         this.uuId = uuId;
         this.hbrUuid = hbrUuid;
         this.groupId = groupId;
         this.childMos = childMos;
      }
   }

   /**
    * Set Group's configuration error property.
    */
   static final void setConfigurationError_aroundBody32(PrimaryGroupImpl<?> self,
         final Exception exception) {
      // The old fault is read before it is overwritten so it can be deleted once the new value is
      // in place; this applies whether the new value is null or a new fault.
      FaultEntity previousFault = ((PrimaryGroupEntity) self.entity).getConfigurationError();
      // A null exception clears the stored error instead of storing a fault.
      if (exception == null) {
         ((PrimaryGroupEntity) self.entity).setConfigurationError(null);
      } else {
         // Unwrap the fault before storing it.
         Exception unpackedException = FaultFactory.unpackFault(exception);

         // Convert the exception into a fault entity.
         FaultEntity fault = new FaultEntity(unpackedException);
         ((PrimaryGroupEntity) self.entity).setConfigurationError(fault);
      }

      if (previousFault != null) {
         // The replaced fault is no longer referenced by the group.
         self.faultRepository.removeOrLogWarning(previousFault, log);
      }
   }

   /**
    * Set the configuration state and error and log the state update event.
    */
   static final void setConfigurationStateAndError_aroundBody34(PrimaryGroupImpl<?> self,
         Group.CommonInfo.ConfigurationState state, Exception error, String operationId) {
      // State and error are written to the entity before the event is built; state.name() in the
      // event requires a non-null state.
      self.setConfigurationState(state);
      self.setConfigurationError(error);
      // The event carries the group MoId, the value returned by updateAggregateVersion, the
      // destination site UUID, the partition id, the state name, the raw error and the operation
      // id.
      self.eventService.logEvent(new PrimaryGroupConfigurationStateUpdatedEvent(self._getRef().getValue(),
               ((PrimaryGroupEntity) self.entity).updateAggregateVersion(), self.destinationSiteUuid.toString(),
               ((PrimaryGroupEntity) self.entity).getEventPartitionId(), state.name(),
               error, operationId));
   }

   static final long setConfigurationStateAndErrorTx_aroundBody36(PrimaryGroupImpl<?> self,
         Group.CommonInfo.ConfigurationState state, Exception error) {
      // Runs the whole update as one unit: reload, set state and error, persist, queue an issue
      // recalculation, then return the aggregate version as it stands after the update.
      self.load(self.primaryGroupRepository);

      self.setConfigurationStateAndError(state, error);

      self.persist(self.primaryGroupRepository);

      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());

      return ((PrimaryGroupEntity) self.entity).getAggregateVersion();
   }

   /**
    * Reloads the group and touches its VM collection so the VMs are loaded while the session is
    * open.
    */
   static final void loadVms_aroundBody38(PrimaryGroupImpl<?> self) {
      self.load(self.primaryGroupRepository);
      // Trigger the VMs collection loading.
      ((PrimaryGroupEntity) self.entity).getVirtualMachines().isEmpty();
   }

   static final Map<String, String> prepareDisableReplicationInternal_aroundBody40(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The returned map of vCenter VM names keyed by MoId is what disableReplicationInternal
      // consumes in detachFromSourceVms.
      return self.getVcVmNamesByMoId();
   }

   /**
    * Sets the detached-from-source flag on a freshly loaded entity and saves it.
    */
   static final void updateDetachedFromSourceVms_aroundBody42(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // Mark as detached from source VMs.
      ((PrimaryGroupEntity) self.entity).setDetachedFromSourceVms(true);
      self.persist(self.primaryGroupRepository);
   }

   static final void detachFromSourceVms_aroundBody44(PrimaryGroupImpl<?> self) {
      try {
         // Order matters: names are gathered first, replication is disabled with them and the flag
         // true, and the group is marked detached only if both earlier steps complete without
         // throwing.
         Map<String, String> vcVmNamesByMoId = self.prepareDisableReplicationInternal();
         self.disableReplicationInternal(vcVmNamesByMoId, true);
         self.updateDetachedFromSourceVms();
      } catch (Throwable thrown) {
         // Any throwable, checked or not, is handed to rethrow$ and the result is thrown.
         throw rethrow$(thrown);
      }
   }

   static final Properties removeFromDbTx_aroundBody46(PrimaryGroupImpl<?> self) {
      self.load(self.primaryGroupRepository);
      // These defaults are returned unchanged when the group has no linked HBR server info.
      boolean foundHbrInfo = false;
      UUID remoteSiteUuid = null;
      String hbrUuid = null;
      String groupId = null;
      HbrServerInfoEntity hbr = ((PrimaryGroupEntity) self.entity).getHbrServerInfoEntity();
      if (hbr != null) {
         foundHbrInfo = true;
         // The remote site UUID comes from the entity's destination site rather than from the
         // destinationSiteUuid field.
         remoteSiteUuid = ((PrimaryGroupEntity) self.entity).getDestinationSite().getUuid();
         hbrUuid = hbr.getUuid();
         groupId = self._getRef().getValue();
      }
      // Issues and group instances are deleted by the group MoId before the group row itself is
      // removed.
      self.issueRepository.removeAllForObject(self._getRef().getValue());
      self.groupInstanceInfoRepository.removeByGroupMoId(self._getRef().getValue());
      self.primaryGroupRepository.removeById(self._getRef().getValue());
      // The deep list of child managed objects is returned to the caller together with the HBR
      // details.
      Properties prop = new Properties(foundHbrInfo, remoteSiteUuid, hbrUuid, groupId,
            self.getMOChildrenDeepList());
      return prop;
   }

   /**
    * Unlike the other VM handlers, this one rethrows after logging, so a failure reaches the
    * caller and nothing is persisted or announced.
    */
   static final void vmDiskChangedTx_aroundBody48(PrimaryGroupImpl<?> self, Set<UpdatedDisk> updatedDisks) {
      log.info("Updating source VM disks on the primary group.");
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Only the group's first VM is updated; an empty VM list throws
         // IndexOutOfBoundsException, which is logged and rethrown below.
         VirtualMachineEntity vmEntity = ((PrimaryGroupEntity) self.entity).getVirtualMachines().get(0);

         // Collectors.toMap throws IllegalStateException if two updated disks yield equal DiskInfo
         // keys.
         final Map<DiskInfo, UpdatedDisk> infoToDiskMap =
            updatedDisks
               .stream()
               .collect(Collectors.toMap(disk -> new DiskInfo(disk.getUuid(), disk.getDeviceKey()),
                     Function.identity()));
         infoToDiskMap.forEach((info, disk) -> {
            // Entity disks are matched by UUID only, skipping any marked removed from source. For
            // example, an entity disk with key 2000 and an update carrying key 2001 for the same
            // UUID ends up with key 2001.
            DiskEntity diskEntity =
               vmEntity.getDisks().stream()
                  .filter(de -> de.getDiskUUID().equals(info.getUuid())
                     && !de.isRemovedFromSource())
                  .findFirst().orElse(null);

            // A single unmatched disk aborts the whole update before anything is persisted.
            if (diskEntity == null) {
               throw new RuntimeException("Could not find DiskEntity for source VM disk with uuid: "
                     + info.getUuid());
            }

            if (diskEntity.getDeviceKey() != disk.getDeviceKey()) {
               diskEntity.setDeviceKey(disk.getDeviceKey());
            }
         });

         self.persist(self.primaryGroupRepository);

         // Listeners are notified only after the persist succeeds, with a reference built from the
         // VM entity's own MoValue.
         self.changeMonitor.onObjectChange(
               new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
               ChangeRecord.ChangeType.update);
      } catch (Exception e) {
         log.error("Error while handling source VM disks change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
         throw e;
      }
   }

   static final void fireVmVirtualHardwareChangedEvent_aroundBody50(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String virtualHardwareVersion) {
      // Builds the event from the group MoId, the value returned by updateAggregateVersion, the
      // destination site UUID taken from the entity, the partition id, the vCenter VM reference
      // and the new version.
      Event vmHwVersionChangedEvent =
            new VmVirtualHardwareVersionChangedEvent(
                  ((PrimaryGroupEntity) self.entity).getMoValue(),
                  ((PrimaryGroupEntity) self.entity).updateAggregateVersion(),
                  ((PrimaryGroupEntity) self.entity).getDestinationSite().getUuid().toString(),
                  ((PrimaryGroupEntity) self.entity).getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  virtualHardwareVersion);
      self.eventService.logEvent(vmHwVersionChangedEvent);
   }

   static final void vmVirtualHardwareVersionChangedTx_aroundBody52(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String virtualHardwareVersion) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         for (PrimaryVirtualMachineEntity vmEntity : ((PrimaryGroupEntity) self.entity)
               .getPrimaryVirtualMachines()) {
            // Every VM entity whose vCenter MoId matches is updated and announced; if none
            // matches, nothing changes.
            if (vmEntity.getVcVmMoId().equals(vcVmRef.getValue())) {
               vmEntity.setVirtualHardwareVersion(virtualHardwareVersion);
               self.changeMonitor.onObjectChange(
                     new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
      } catch (Exception e) {
         // Errors are logged and swallowed, so callers see no failure.
         log.error("Error while handling Virtual Machine virtual hardware version change."
               + " Group name: " + ((PrimaryGroupEntity) self.entity).getName() +
               ". Group MOID: " + ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }
   }

   static final void fireVmNameChangedEvent_aroundBody54(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String name) {
      // Built the same way as the hardware version event, but carries the new VM name.
      Event vmNameChangedEvent =
            new VmNameChangedEvent(
                  ((PrimaryGroupEntity) self.entity).getMoValue(),
                  ((PrimaryGroupEntity) self.entity).updateAggregateVersion(),
                  ((PrimaryGroupEntity) self.entity).getDestinationSite().getUuid().toString(),
                  ((PrimaryGroupEntity) self.entity).getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  name);
      self.eventService.logEvent(vmNameChangedEvent);
   }

   static final void vmNameChangedTx_aroundBody56(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String name) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Matching VMs are renamed and announced. The group entity is then renamed to the same
         // name whether or not any VM matched, and it is persisted.
         for (PrimaryVirtualMachineEntity vmEntity : ((PrimaryGroupEntity) self.entity)
               .getPrimaryVirtualMachines()) {
            if (vmEntity.getVcVmMoId().equals(vcVmRef.getValue())) {
               vmEntity.setName(name);
               self.changeMonitor.onObjectChange(
                     new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
         ((PrimaryGroupEntity) self.entity).setName(name);
         self.persist(self.primaryGroupRepository);
      } catch (Exception e) {
         // Errors are logged and swallowed; the group keeps whatever names it had if the reload
         // fails.
         log.error("Error while handling Virtual Machine name change change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }

   }

   static final void vmCpuCountChangedTx_aroundBody58(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int cpuCount) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets the CPU count on each VM entity whose vCenter MoId matches the reference value.
         for (VirtualMachineEntity vm : ((PrimaryGroupEntity) self.entity).getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setNumCpu(cpuCount);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }

   }

   static final void vmCoresPerSocketChangedTx_aroundBody60(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int coresPerSocket) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets cores per socket on each matching VM entity; errors are only logged.
         for (VirtualMachineEntity vm : ((PrimaryGroupEntity) self.entity).getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setNumCoresPerSocket(coresPerSocket);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }

   }

   static final void vmMemoryChangedTx_aroundBody62(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int memoryMB) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets memory in MB on each matching VM entity; errors are only logged.
         for (VirtualMachineEntity vm : ((PrimaryGroupEntity) self.entity).getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setMemoryMB(memoryMB);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }
   }

   static final void vmNicMacsChangedTx_aroundBody64(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, List<String> nicMacs) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         for (VirtualMachineEntity vm : ((PrimaryGroupEntity) self.entity).getVirtualMachines()) {
            // The given MAC list is handed to every matching VM entity; errors are only logged.
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setMacs(nicMacs);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + ((PrimaryGroupEntity) self.entity).getName() + ". Group MOID:" +
               ((PrimaryGroupEntity) self.entity).getMoValue(), e);
      }
   }

   /**
    * Reloads through loadPrimaryGroupTx instead of load, then sets the flag and queues an issue
    * recalculation.
    */
   static final void updateDataSetsEnabledTx_aroundBody66(PrimaryGroupImpl<?> self, boolean dataSetsEnabled) {
      // Load a fresh version of the entity into the session cache.
      self.loadPrimaryGroupTx();

      ((PrimaryGroupEntity) self.entity).setDataSetsEnabled(dataSetsEnabled);
      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());
   }

   static final UpdateRpoViolationResult updateCurrentRpoViolation_aroundBody68(PrimaryGroupImpl<?> self,
         int newRpoViolationMs) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);
      // The previous value is read before the overwrite so the transition can be detected and
      // returned.
      int lastRpoViolation = ((PrimaryGroupEntity) self.entity).getCurrentRpoViolation();
      ((PrimaryGroupEntity) self.entity).setCurrentRpoViolation(newRpoViolationMs);
      // The reported MoId always comes from the first VM; an empty VM list throws
      // IndexOutOfBoundsException.
      String vcVmMoId =
            ((VirtualMachineEntity) ((PrimaryGroupEntity) self.entity).getVirtualMachines()
                  .get(0)).getVcVmMoId();
      // Issues are recalculated only when the group enters or leaves RPO violation.
      if (((newRpoViolationMs > 0) != (lastRpoViolation > 0))) {
         // Reached only when the sign of the violation changes. For example, last 0 and new 5000
         // gives true versus false and queues a request, while last 3000 and new 5000 gives true
         // versus true and queues nothing.
         self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());
      }
      return new UpdateRpoViolationResult(lastRpoViolation, newRpoViolationMs, vcVmMoId);
   }

   static final void updateGroupLastError_aroundBody70(PrimaryGroupImpl<?> self, Exception newError) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The group's last error is replaced on a fresh entity, then issues are queued for
      // recalculation.
      self.setLastGroupError(newError);
      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());

   }

   static final void setHbrServerInfo_aroundBody72(PrimaryGroupImpl<?> self, HbrServer.ExtendedInfo hbrInfo) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The HBR entity is stored first and the returned entity is linked to the group, and
      // onUpdate runs only after that link is set.
      HbrServerInfoEntity hbrServerInfoEntity = self.mergeHbrServerEntity(hbrInfo);
      ((PrimaryGroupEntity) self.entity).setHbrServerInfo(hbrServerInfoEntity);

      self.onUpdate();
   }

   /**
    * Builds an HbrServerInfoEntity from the given HBR server info and stores it.
    */
   static final HbrServerInfoEntity mergeHbrServerEntityLocked_aroundBody74(PrimaryGroupImpl<?> self,
         final HbrServer.ExtendedInfo hbrInfo) {
            // A null host-based flag counts as false.
            final boolean isHostBased = Boolean.TRUE.equals(hbrInfo.getIsHostBased());
            HbrServerInfoEntity hbrSrvInfo = new HbrServerInfoEntity();
            hbrSrvInfo.setName(hbrInfo.getName());
            hbrSrvInfo.setConfigurationUrl(hbrInfo.getConfigurationUrl());
            hbrSrvInfo.setSiteName(hbrInfo.getHostName());

            // Defaults come from the extended info and, when present, its connection params; with
            // null params, uri, thumbprint and certificate stay null.
            String replicationTrafficAddress = hbrInfo.getReplicationTrafficAddress();
            Integer port = hbrInfo.getReplicationTrafficPort();
            String pemCertificate = null;
            String thumbprint = null;
            String uri = null;
            String uuid = hbrInfo.getUuid();
            final ConnectionParams hbrParams = hbrInfo.getConnectionParams();
            if (hbrParams != null) {
               uri = hbrParams.getUri();
               thumbprint = hbrParams.getThumbprint();
               pemCertificate = hbrParams.getCertificate();
            }
            if (isHostBased) {
               // Host-based replication uses the first broker endpoint.
               final ReplicaManager.HbrBrokerEndpoint hbrBroker = hbrInfo.getHbrBrokerEndpoints()[0];
               replicationTrafficAddress = hbrBroker.getIpAddress();
               pemCertificate = hbrBroker.getCertificate();
               port = hbrBroker.getLwdPort();
               uri = "https://" + replicationTrafficAddress + ":443";
               // The UUID is derived from the info and the destination site and also serves as the
               // server name.
               uuid = HbrServerInfoEntity.createUuidForHbrBroker(hbrInfo, self.destinationSiteUuid.toString());
               hbrSrvInfo.setName(uuid);
               hbrSrvInfo.setConfigurationUrl(uri);
               hbrSrvInfo.setSiteName(replicationTrafficAddress);
            }
            // When a PEM certificate is known, its SHA-256 thumbprint replaces any thumbprint from
            // the connection params.
            if (pemCertificate != null) {
               thumbprint = SslUtil.calcThumbprint(pemCertificate, "SHA-256", true);
            }

            hbrSrvInfo.setThumbprint(thumbprint);
            hbrSrvInfo.setUri(uri);
            hbrSrvInfo.setUuid(uuid);
            hbrSrvInfo.setConnected(hbrInfo.isConnected());
            hbrSrvInfo.setReplTrafficAddress(replicationTrafficAddress);
            hbrSrvInfo.setReplTrafficPort(port);
            hbrSrvInfo.setTunnelId(hbrInfo.getTunnelId());

            log.debug("update {}", hbrSrvInfo);
            // Returns the entity produced by the repository update rather than the object built
            // here.
            return self.hbrServerInfoRepository.update(hbrSrvInfo);
   }

   /**
    * Reloads the entity first so that the inherited refresh works on current data.
    */
   static final void doRefreshCurrentIssues_aroundBody76(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);
      self.super$doRefreshCurrentIssues();
   }
}
