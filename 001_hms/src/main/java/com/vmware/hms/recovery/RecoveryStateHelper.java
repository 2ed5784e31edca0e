/*
 * Guards recovery operations on a secondary replication group by checking its persisted state and
 * throwing a specific fault when an operation may not proceed. The single-state checks take an
 * already loaded entity and need a caller's transaction. Each logs an error and throws a fault
 * that carries the group name and managed object id. The recovery-operation methods work from a
 * group id instead. They reload the entity from the repository, reject a new operation while
 * another is running, and record the new operation state while holding a per-group lock. External
 * recovery faults get a readable label looked up through the extension manager.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity.RecoveryOpState;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyTestRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.ExternalRecoverySolutionFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestCleanupFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestRecoveryFault;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class hosts various utility methods that help to deduce the recovery state of a secondary group entity.
 */
public class RecoveryStateHelper {

   /**
    * Gives the local admin view, used only to look up extension labels.
    */
   @Autowired
   private ServerRegistryHms serverRegistry;

   /**
    * Gives the per-group lock that serializes the check-and-set of the recovery operation state.
    */
   @Autowired
   private LocksManager lockManager;

   /**
    * Loads groups by managed object id; a null result for an unknown id is turned into
    * ManagedObjectNotFound.
    */
   @Autowired
   private SecondaryGroupRepository groupRepo;

   private static final Logger log = LoggerFactory.getLogger("hms.recovery");

   /**
    * MANDATORY makes Spring throw if no transaction is already active, so callers must run this
    * inside their own transaction. rollbackFor is needed because the fault is checked and would
    * otherwise not mark that transaction for rollback. The other check methods below follow the
    * same pattern.
    */
   @Transactional(propagation = Propagation.MANDATORY, rollbackFor = ExternalRecoverySolutionFault.class)
   public void checkExternalRecoverySolution(SecondaryGroupEntity grpEntity) throws ExternalRecoverySolutionFault {
      assert null != grpEntity;

      // Any non-null recoveredBy tag blocks a simple recovery, whatever its value.
      if (grpEntity.getRecoveredBy() != null) {
         String grpNameValue = grpEntity.getName();
         String message = "Cannot do simple recovery - the replication '" + grpNameValue + "' ('" + grpEntity.getMoValue()
               + "') is tagged with external recovery solution '" + grpEntity.getRecoveredBy() + "'.";
         log.error(message);
         // The fault is built from the raw tag; its display label is resolved separately and falls
         // back to that tag.
         ExternalRecoverySolutionFault e = createExternalRecoverySolutionFault(grpEntity.getMoValue(), grpEntity.getRecoveredBy());
         e.setMessage(message);
         throw e;
      }
   }

   @Transactional(propagation = Propagation.MANDATORY, rollbackFor = AlreadyRecoveredFault.class)
   public void checkAlreadyRecovered(SecondaryGroupEntity grpEntity) throws AlreadyRecoveredFault {
      assert null != grpEntity;
      if (grpEntity.isAlreadyRecovered()) {
         String grpNameValue = grpEntity.getName();
         String message = "The replication '" + grpNameValue + "' ('" + grpEntity.getMoValue() + "') has already been recovered.";
         log.error(message);
         AlreadyRecoveredFault e = new AlreadyRecoveredFault(null, grpNameValue, grpEntity.getMoValue());
         e.setMessage(message);
         throw e;
      }
   }

   @Transactional(propagation = Propagation.MANDATORY, rollbackFor = AlreadyTestRecoveredFault.class)
   public void checkAlreadyTestRecovered(SecondaryGroupEntity grpEntity) throws AlreadyTestRecoveredFault {
      assert null != grpEntity;
      // Only a completed test recovery that has not been cleaned up blocks here.
      if (grpEntity.isTestRecoveryComplete()) {
         String grpNameValue = grpEntity.getName();
         String message = "A test recovery has already been completed for group '" + grpNameValue + "' ('" + grpEntity.getMoValue()
               + "') and is not cleaned up. ";
         log.error(message);
         AlreadyTestRecoveredFault e = new AlreadyTestRecoveredFault(null, grpNameValue, grpEntity.getMoValue());
         e.setMessage(message);
         throw e;
      }
   }

   @Transactional(propagation = Propagation.MANDATORY, rollbackFor = GroupNotConfiguredFault.class)
   public void checkConfigured(SecondaryGroupEntity grpEntity) throws GroupNotConfiguredFault {
      assert null != grpEntity;
      if (!grpEntity.isConfigured()) {
         String grpNameValue = grpEntity.getName();
         String message = "Replication '" + grpNameValue + "' ('" + grpEntity.getMoValue() + "') is not configured.";
         log.error(message);
         GroupNotConfiguredFault e = new GroupNotConfiguredFault(null, grpNameValue, grpEntity.getMoValue());
         e.setMessage(message);
         throw e;
      }
   }

   @Transactional(propagation = Propagation.MANDATORY, rollbackFor = OngoingRecoveryFault.class)
   public void checkOngoingRecovery(SecondaryGroupEntity grpEntity) throws OngoingRecoveryFault {
      assert null != grpEntity;
      // This reads only the entity passed in and takes no lock, unlike
      // checkAndSetRecoveryOperation.
      if (grpEntity.isRecoveryInProgress()) {
         String message = "There is ongoing recovery for replication '" + grpEntity.getName() + "' ('" + grpEntity.getMoValue() + "').";
         log.error(message);
         OngoingRecoveryFault e = new OngoingRecoveryFault(null, grpEntity.getName(), grpEntity.getMoValue());
         e.setMessage(message);
         throw e;
      }
   }

   /**
    * Validates the requested operation against the group's current one and stores it. It throws
    * ManagedObjectNotFound for an unknown id, or one of the Ongoing faults when another operation
    * is running.
    */
   public void checkAndSetRecoveryOperation(String grpMoId, RecoveryOpState recoveryOp)
         throws OngoingRecoveryFault, OngoingTestRecoveryFault, OngoingTestCleanupFault {
      // A first check without the lock fails fast for an unknown or busy group, so such calls
      // never wait on the lock.
      checkRecoveryOperationInternal(grpMoId, recoveryOp);
      // The state can change between that check and here, so the check is repeated under the lock
      // before the write.
      String lockToken = lockManager.lock(grpMoId, 1, TimeUnit.MINUTES);
      try {
         checkAndSetRecoveryOperationInternal(grpMoId, recoveryOp);
      } finally {
         // Released in finally, so a thrown fault never leaves the group locked.
         lockManager.release(lockToken);
      }
   }

   public void resetRecoveryOperation(String grpMoId) {
      try {
         // NO_RECOVERY_OP makes both checks return right after the null check. The Ongoing faults
         // below therefore cannot come from this call; they are caught only because the signature
         // declares them.
         checkAndSetRecoveryOperation(grpMoId, RecoveryOpState.NO_RECOVERY_OP);
      } catch (ManagedObjectNotFound e) {
         log.debug("Attempting to reset recovery operation, but replication group " + grpMoId + " no longer exists.");
      } catch (OngoingRecoveryFault e) {
         // Ignore. There is an in-progress recovery operation on the given group.
      } catch (OngoingTestRecoveryFault e) {
         // Ignore. There is an in-progress test recovery operation on the given
         // group.
      } catch (OngoingTestCleanupFault e) {
         // Ignore. There is an in-progress test cleanup operation on the given
         // group.
      }
   }

   @Transactional
   private void checkAndSetRecoveryOperationInternal(String grpMoId, RecoveryOpState recoveryOp)
         throws OngoingRecoveryFault, OngoingTestRecoveryFault, OngoingTestCleanupFault {
      // verify that the desired recovery operation is ok, if so - change the
      // state to match it
      checkRecoveryOperationInternal(grpMoId, recoveryOp);

      // Reloaded after the check. No save call follows; the new state is left on the entity that
      // the repository returned.
      SecondaryGroupEntity group = groupRepo.find(grpMoId);
      group.setRecoveryOperation(recoveryOp);
      return;
   }

   @Transactional(readOnly = true)
   private void checkRecoveryOperationInternal(String grpMoId, RecoveryOpState recoveryOp)
         throws OngoingRecoveryFault, OngoingTestRecoveryFault, OngoingTestCleanupFault {

      SecondaryGroupEntity group = groupRepo.find(grpMoId);
      if (group == null) {
         throw new ManagedObjectNotFound(new MoRef(Group.class, grpMoId));
      }

      // Clearing is allowed even while another operation runs, so a reset of an existing group
      // never fails here.
      if (recoveryOp == RecoveryOpState.NO_RECOVERY_OP) {
         // set NO_RECOVERY_OP is always allowed
         return;
      }

      // if there is in-progress recovery operation - we can not do any
      // other recovery operation
      switch (group.getRecoveryOperation()) {
      // Example: a group in TEST_RECOVERY_OP_IN_PROGRESS that is asked for RECOVERY_OP_IN_PROGRESS
      // throws OngoingTestRecoveryFault, while the same group asked for NO_RECOVERY_OP has already
      // returned above. These faults carry the id and name but, unlike the check methods, no
      // message and no log entry.
      case RECOVERY_OP_IN_PROGRESS:
         OngoingRecoveryFault recoverFault = new OngoingRecoveryFault();
         recoverFault.setGroupMoId(grpMoId);
         recoverFault.setGroupName(group.getName());
         throw recoverFault;
      case TEST_RECOVERY_OP_IN_PROGRESS:
         OngoingTestRecoveryFault testRecoverfault = new OngoingTestRecoveryFault();
         testRecoverfault.setGroupMoId(grpMoId);
         testRecoverfault.setGroupName(group.getName());
         throw testRecoverfault;
      case CLEANUP_OP_IN_PROGRESS:
         OngoingTestCleanupFault testCleanupFault = new OngoingTestCleanupFault();
         testCleanupFault.setGroupMoId(grpMoId);
         testCleanupFault.setGroupName(group.getName());
         throw testCleanupFault;
      // Any other current state, such as NO_RECOVERY_OP, lets the requested operation proceed.
      default:
         // do nothing
         break;
      }
      return;
   }

   /**
    * Builds the fault with the extension key and a label for it. The label is the extension's
    * description label when one is found, and otherwise the key itself.
    */
   public ExternalRecoverySolutionFault createExternalRecoverySolutionFault(String grpMoId, String recoveredBy) {
      // Also try to get the extension data object for the ID that was set
      String recoverySolutionLabel = recoveredBy;

      try {
         // Any failure in this lookup, from getting the view to reading the description, is only
         // logged as a warning. The fault is still returned with the key as its label.
         VcServerView vcView = serverRegistry.getLocalVcAdminView();

         // Get the extension manager and find the extension corresponding to the
         // extension key that was set
         ExtensionManager extensionManager = vcView.createStub(ExtensionManager.class, vcView.getConnectionContext().getSic().getExtensionManager());
         Extension extension = extensionManager.findExtension(recoveredBy);
         // Example: for a key "k" with no matching extension, the label stays "k".
         if (extension != null) {
            recoverySolutionLabel = extension.getDescription().getLabel();
         }
      } catch (Exception e) {
         log.warn("Failed to lookup recovery solution label for '" + recoveredBy + "'.", e);
      }
      return new ExternalRecoverySolutionFault(null, grpMoId, recoveredBy, recoverySolutionLabel);
   }

   /**
    * Returns whether the groupMoid string references a group that is managed by HMS.
    * @return true if the id is a group id; throws a RuntimeException otherwise.
    */
   public static boolean isInternallyManaged(String groupMoId) {
      // No path returns false: any id type other than GROUP throws, so callers can use this as an
      // assertion.
      switch (IdGenerator.getManagedObjectIdType(groupMoId)) {
      case GROUP:
         return true;
      default:
         throw new RuntimeException("The id " + groupMoId + " is not a group id.");
      }
   }
}
