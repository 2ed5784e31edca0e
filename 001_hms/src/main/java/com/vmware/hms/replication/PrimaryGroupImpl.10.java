/*
 * Static helpers that each take a primary replication group and act on its persisted entity:
 * recording test recovery and recovery results from the secondary side, applying secondary status
 * updates, clearing the dirty flag, assigning per-VM replication tags and recording primary
 * replication errors. Most start by reloading `group.entity` from `primaryGroupRepository`, so
 * every later read and write sees the stored state. When a stored fault is replaced, the old
 * `FaultEntity` is read first and removed only after the entity points at the new fault or at
 * null. Change notices go out through the shared `eventService`, and issue recalculation is queued
 * through `issueCalcRequestRepository`.
 */
package com.vmware.hms.replication;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VcVmReplicationTagEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.VcVmReplicationTagRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupPrimaryReplicationErrorUpdatedEvent;
import com.vmware.hms.event.group.VmNameChangedEvent;
import com.vmware.hms.event.group.VmPowerStateChangedEvent;
import com.vmware.hms.util.ExceptionBuilder;
import com.vmware.hms.util.ExceptionGroupInfoBuilder;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Primary replication group common implementation
 *
 * @param <S> specification class
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements PrimaryGroup {

   /**
    * Shared by the static helpers for error logs and for warnings from `removeOrLogWarning`.
    */
   protected static final Logger log;

   /**
    * Site id sent in the primary replication error event, while the dirty-flag events read the
    * site from the entity's destination site.
    */
   protected final UUID destinationSiteUuid;

   /**
    * Sets the test recovery state and fault, and drops recovery VM NICs when the state becomes
    * `none` or `cleanupError`; a null error clears the stored fault.
    */
   static final void secondaryGroupTestRecoveryStateChanged_aroundBody78(
         PrimaryGroupImpl<?> group,
         Group.TestRecovery.TestRecoveryState state,
         Exception error) {
      // Must come before `getTestRecoveryError`, or the old fault could be read from stale state
      // and the wrong one removed.
      group.load(group.primaryGroupRepository);
      FaultEntity oldTestError = group.entity
            .getTestRecoveryError();
      // Cleanup the recovery VM NIC entities when the test recovery is cleaned up or its cleanup failed.
      if (state == Group.TestRecovery.TestRecoveryState.none ||
         state == Group.TestRecovery.TestRecoveryState.cleanupError) {
         group.cleanupRecoveryVmNicEntities();
      }

      group.entity.setTestRecoveryState(state);
      if (error != null) {
         group.entity.setTestRecoveryError(
               new FaultEntity(error));
      } else {
         group.entity.setTestRecoveryError(null);
      }
      // Runs after the setter so the entity no longer references the fault being removed.
      if (oldTestError != null) {
         group.faultRepository.removeOrLogWarning(oldTestError, log);
      }
   }

   /**
    * Removes the recovery VM NICs from recovery VM entity.
    * It is expected that the group has a single VM entity.
    */
   static final void cleanupRecoveryVmNicEntities_aroundBody80(PrimaryGroupImpl<?> group) {
      List<? extends VirtualMachineEntity> pVms = group.entity.getVirtualMachines();
      // A null list counts as zero VMs, so it takes the error path below instead of throwing.
      int vmCount = pVms == null ? 0 : pVms.size();
      // For example, two VMs gives "unexpected VM count 2" in the log and nothing changes; no
      // exception reaches the caller.
      if (vmCount != 1) {
         log.error("cleanupRecoveryVmNicEntities : FAILURE (unexpected VM count " + vmCount + ")");
         return;
      }
      PrimaryVirtualMachineEntity pVme = (PrimaryVirtualMachineEntity) pVms.get(0);
      // Replaced with an empty list rather than null.
      pVme.setRecoveryVmNics(new LinkedList<>());
   }

   static final void secondaryGroupRecoveryStateChanged_aroundBody82(PrimaryGroupImpl<?> group, Group.Recovery.RecoveryState state, Exception error) {
      group.load(group.primaryGroupRepository);
      FaultEntity oldRecoveryError = group.entity.getRecoveryError();

      group.entity.setRecoveryState(state);
      if (error != null) {
         // The error is passed through `populateFields` with the group's reference and name before
         // it is wrapped in the stored `FaultEntity`.
         ExceptionBuilder exceptionBuilder = new ExceptionGroupInfoBuilder(group._getRef(), group.entity.getName());
         exceptionBuilder.populateFields(error);
         group.entity.setRecoveryError(
               new FaultEntity(error));

      } else {
         group.entity.setRecoveryError(null);
      }
      if (oldRecoveryError != null) {
         group.faultRepository.removeOrLogWarning(oldRecoveryError, log);
      }
   }

   static final boolean secondaryGroupStatusChangedTx_aroundBody84(PrimaryGroupImpl<?> group, VersionedGroupStatus statusInfo) {
      group.load(group.primaryGroupRepository);
      // When `updateGroupStatus` returns false, no issue recalculation is queued, `onUpdate` is
      // not called and false goes back to the caller.
      if (!group.updateGroupStatus(statusInfo)) {
         return false;
      }
      group.issueCalcRequestRepository.logIssueCalcRequest(group._getRef());
      group.onUpdate();
      return true;
   }

   @Autowired
   protected PrimaryGroupRepository primaryGroupRepository;

   static final void clearDirtyFlagTx_aroundBody86(PrimaryGroupImpl<?> group) {
      group.load(group.primaryGroupRepository);

      // if the object is not dirty return
      if (!group.entity.isDirty()) {
         return;
      }

      group.entity.clearDirtyFlag();

      // Publish power state and name events for every VM in the group
      for (PrimaryVirtualMachineEntity vmEntity : group.entity.getPrimaryVirtualMachines()) {
         LocalVcMoRef vcVmRef = new LocalVcMoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmEntity.getVcVmMoId());

         // A power event is sent only when the power state is known, while a name event is sent
         // for every VM, so one VM yields one or two events.
         if (vmEntity.getPowerState() != null) {
            // `updateAggregateVersion` is called once for each event built, not once for the whole
            // loop.
            VmPowerStateChangedEvent powerEvent = new VmPowerStateChangedEvent(group.entity.getMoValue(), group.entity.updateAggregateVersion(),
                  group.entity.getDestinationSite().getUuid().toString(), group.entity.getEventPartitionId(), vcVmRef.getValue(), vcVmRef.getServerGuid(),
                  vmEntity.getPowerState());
            group.eventService.logEvent(powerEvent);
         }
         VmNameChangedEvent nameEvent = new VmNameChangedEvent(group.entity.getMoValue(), group.entity.updateAggregateVersion(),
               group.entity.getDestinationSite().getUuid().toString(), group.entity.getEventPartitionId(), vcVmRef.getValue(), vcVmRef.getServerGuid(),
               vmEntity.getName());
         group.eventService.logEvent(nameEvent);
      }
   }

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private VcVmReplicationTagRepository vcVmReplicationTagRepository;

   @Autowired
   EventService eventService;

   static final void createVcVmReplicationTags_aroundBody88(PrimaryGroupImpl<?> group) {
      // Reads the list without a null check, unlike `cleanupRecoveryVmNicEntities`.
      List<? extends VirtualMachineEntity> vmes = group.entity.getVirtualMachines();
      int sz = vmes.size();
      for (int i = 0; i < sz; i++) {
         VirtualMachineEntity vme = vmes.get(i);
         String moId = vme.getVcVmMoId();
         String replicationTag = null;
         VcVmReplicationTagEntity vrte = group.vcVmReplicationTagRepository.find(moId);
         // A VM with no stored tag gets a new tag entity holding the group's MoValue; a VM that
         // already has one keeps its stored tag, even when that differs from this group's value.
         if (vrte == null) {
            replicationTag = group.entity.getMoValue();
            vrte = new VcVmReplicationTagEntity(moId, replicationTag);
            group.vcVmReplicationTagRepository.create(vrte);
         } else {
            replicationTag = vrte.getTag();
         }
         vme.setReplicationTag(replicationTag);
      }
   }

   /* package */ static final void onPrimaryReplicationError_aroundBody90(PrimaryGroupImpl<?> group, Exception error) {
      group.load(group.primaryGroupRepository);
      // Persist and issue recalculation happen only when there is a new error or an existing fault
      // to clear; with no error and no stored fault, nothing is written.
      if ((error != null) || (group.entity.getPrimaryReplicationFaultEntity() != null)) {
         group.setPrimaryReplicationError(error);
         group.persist(group.primaryGroupRepository);
         group.issueCalcRequestRepository.logIssueCalcRequest(group._getRef());
      }
      // Logged on every call, including the case where both the error and the stored fault are
      // null, so the aggregate version still advances.
      group.eventService.logEvent(new PrimaryGroupPrimaryReplicationErrorUpdatedEvent(
            group._getRef().getValue(), group.entity.updateAggregateVersion(),
            group.destinationSiteUuid.toString(), group.entity.getEventPartitionId(), error));
   }
}
