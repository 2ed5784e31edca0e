/*
 * Detects when native-provider encryption keys of a group's replicated VM can no longer be
 * reached, and records a fault for the issue. hasIssue checks the VM key first, then each disk key
 * in order, and keeps a fault for the first inaccessible one in a field. fillInNewIssue persists
 * that fault and attaches it, so it relies on a prior hasIssue on the same instance that returned
 * true. refresh runs the base pass, then deletes a leftover fault of this issue type when no fault
 * is current.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.vmcrypt.hks.impl.issue.NkpIssueService;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.datastore.StorageNoCapableHost;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class ReplicationKeysAccessibilityIssueCalculator extends GroupIssueCalculator {

   private final static Logger LOG = LoggerFactory.getLogger(ReplicationKeysAccessibilityIssueCalculator.class);

   @Autowired
   private NkpIssueService nkpIssueService;

   @Autowired
   private FaultRepository faultRepository;

   private final GroupEntity entity;

   /**
    * Holds the fault from the most recent hasIssue call. It is null when that check found no
    * inaccessible key.
    */
   private StorageNoCapableHost fault;

   public ReplicationKeysAccessibilityIssueCalculator(
           GroupIssueCalculatorContext issueCalculatorContext, GroupEntity entity) {
      super(Group.IssueType.inaccessibleNkpEncryptionKeys, issueCalculatorContext, entity.getMoValue(), entity.getName());
      this.entity = entity;
   }

   @Override
   protected boolean hasIssue() {
      // Clearing first stops a fault from an earlier check from reaching fillInNewIssue or from
      // blocking the cleanup in refresh.
      fault = null;
      List<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
      if (vms == null || vms.isEmpty()) {
         return false;
      }
      //Consider only first entity
      VirtualMachineEntity vm = vms.get(0);
      // Keys from any other provider type are out of scope, so the group reports no issue and its
      // disks are not checked either.
      if (vm.getVmKeyProviderType() != KeyProviderType.nativeProvider) {
         return false;
      }
      if (nkpIssueService.isNkpKeyInaccessible(vm.getVmKey(), vm.getVmKeyProvider())) {
         String msg = String.format("replication %s vmkey %s@%s@%s is inaccessible",
                 groupMoId, vm.getVmKey(), vm.getVmKeyProvider(), KeyProviderType.nativeProvider);
         // For the VM key, the fault points at the VM's configuration file location rather than at
         // a disk.
         fault = new StorageNoCapableHost(msg, vm.getDatastoreUuid(), vm.getConfigFilesPath(), vm.getDatastoreMoId());
         fault.setMessage(msg);
         LOG.warn("issue", fault);
         return true;
      }
      List<DiskEntity> disks = vm.getDisks();
      if (disks == null || disks.isEmpty()) {
         return false;
      }
      // Only the first disk with an inaccessible key is reported. Once one fails, the remaining
      // disks are skipped.
      for (DiskEntity disk : disks) {
         if (nkpIssueService.isNkpKeyInaccessible(disk.getKeyId(), disk.getProviderKeyId())) {
            String msg = String.format("replication %s disk %s (%s) key %s@%s@%s is inaccessible",
                    groupMoId, disk.getReplicatedDiskId(), disk.getDestinationDiskFileName(),
                    disk.getKeyId(), disk.getProviderKeyId(),
                    KeyProviderType.nativeProvider);
            fault = new StorageNoCapableHost(msg, disk.getDatastoreUuid(),
                    disk.getDestinationPath(), disk.getDatastoreMoId());
            fault.setMessage(msg);
            LOG.warn("issue", fault);
            return true;
         }
      }
      return false;
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);
      issue.setSeverity(Issue.Severity.warning.name());
      // The fault comes from the last hasIssue call. It is stored in the repository before being
      // linked to the issue.
      FaultEntity faultEntity = new FaultEntity(fault);
      faultRepository.create(faultEntity);
      issue.setFault(faultEntity);
   }

   @Override
   public void refresh(String targetGroupType) {
      super.refresh(targetGroupType);

      // A non-null fault means the issue still holds. Only when it is gone is a fault left on a
      // queued issue of this type deleted, for every match.
      if (fault == null) {
         // Any failure during removal is logged and swallowed, so the base refresh still
         // completes.
         try {
            issueCalculatorContext.getIssuesToRemove().stream()
                    .filter(issueEntity -> issueEntity.getIssueType().equals(issueType.name()) && issueEntity.getFault() != null)
                    .map(IssueEntity::getFault)
                    .forEach(faultRepository::remove);
         } catch (Exception e) {
            LOG.warn("FAILED to remove fault entities for group " + groupMoId, e);
         }
      }
   }
}
