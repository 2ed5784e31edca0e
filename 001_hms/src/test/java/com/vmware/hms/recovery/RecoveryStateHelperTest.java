/*
 * Tests two guards in RecoveryStateHelper that refuse to recover a secondary group. One guard
 * looks at the group's recovery state; the other looks at whether its VM still records a
 * test-recovery VM. `group` builds a minimal entity with one VM.
 */
package com.vmware.hms.recovery;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyTestRecoveredFault;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecoveryStateHelperTest {

   private final RecoveryStateHelper helper = new RecoveryStateHelper();

   /**
    * The mo value and name are fixed; only the recovery state and the test VM id vary between
    * cases.
    */
   private static SecondaryGroupEntity group(Group.Recovery.RecoveryState state, String testVmMoId) {
      SecondaryGroupEntity entity = new SecondaryGroupEntity();
      entity.setMoValue("GID-5_SECONDARY");
      entity.setName("vm-a");
      entity.setRecoveryState(state);
      SecondaryVirtualMachineEntity vm = new SecondaryVirtualMachineEntity();
      vm.setTestRecoveryVmMoId(testVmMoId);
      List<SecondaryVirtualMachineEntity> vms = new ArrayList<>();
      vms.add(vm);
      entity.setSecondaryVirtualMachines(vms);
      return entity;
   }

   @Test
   void aRecoveredGroupCannotBeRecoveredAgain() {
      // State ok counts as already recovered and throws; a group whose recovery state is error
      // passes the check.
      assertThrows(AlreadyRecoveredFault.class,
            () -> helper.checkAlreadyRecovered(group(Group.Recovery.RecoveryState.ok, null)));
      assertDoesNotThrow(() -> helper.checkAlreadyRecovered(group(Group.Recovery.RecoveryState.error, null)));
   }

   @Test
   void aCompletedTestMustBeCleanedUpFirst() {
      // A test-recovery VM id left on the group's VM ("vm-99") throws even though recovery has not
      // started; a null id passes.
      assertThrows(AlreadyTestRecoveredFault.class,
            () -> helper.checkAlreadyTestRecovered(group(Group.Recovery.RecoveryState.notStarted, "vm-99")));
      assertDoesNotThrow(() -> helper.checkAlreadyTestRecovered(group(Group.Recovery.RecoveryState.notStarted, null)));
   }
}
