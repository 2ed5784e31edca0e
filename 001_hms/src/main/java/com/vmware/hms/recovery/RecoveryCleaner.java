/*
 * Finds secondary groups whose stored recovery state shows an operation still in progress, and
 * runs a cleanup for each one. init calls recoveryCleanup, which loads the groups through
 * findRecovering and picks a cleanup by each group's state. If one group's cleanup fails, the
 * failure is logged and the loop continues with the next group.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class RecoveryCleaner {
   private static final Logger log = LoggerFactory.getLogger(RecoveryCleaner.class);

   @Autowired protected SecondaryGroupRepository groupRepository;

   @Autowired protected GroupFactory groupFactory;

   protected void recoveryCleanup() throws HmsException {
      List<SecondaryGroupImpl<?, ?>> recoveringGroups = findRecovering();
      for (SecondaryGroupImpl<?, ?> group : recoveringGroups) {
         SecondaryGroupEntity.RecoveryOpState recoveryOperation = group.getEntity().getRecoveryOperation();
         // A null state would make this switch throw NullPointerException, ending the loop for all
         // remaining groups. init catches that exception and logs it.
         switch (recoveryOperation) {
            case RECOVERY_OP_IN_PROGRESS:
               // intentional fall-through
            case TEST_RECOVERY_OP_IN_PROGRESS:
               cleanupRecovery(group);
               break;
            case CLEANUP_OP_IN_PROGRESS:
               rerunTestCleanup(group);
               break;
            default:
               // other states are left untouched
               break;
         }
      }
   }

   @SuppressWarnings("deprecation")
   private void cleanupRecovery(SecondaryGroupImpl<?, ?> group) {
      // A new job is built from the group's managed object value, and only its cleanup is run.
      // Exceptions are logged, not rethrown.
      RecoverJob workflow = new VcGroupRecoverJob(group._getRef().getValue());

      try {
         workflow.cleanup(group);
      } catch (Exception e) {
         log.warn("Could not cleanup the recovering group: " + group._getRef().getValue(), e);
      }
   }

   private void rerunTestCleanup(SecondaryGroupImpl<?, ?> group) {
      // The class's simple name, "RecoveryCleaner", is used as the operation id for the rerun.
      String operationId = RecoveryCleaner.class.getSimpleName();
      TestCleanupSecondaryWorkflow workflow = new TestCleanupSecondaryWorkflow(
              group._getRef().getValue(),
              true,
              operationId
      );
      try {
         workflow.go();
      } catch (Exception e) {
         log.warn("Could not cleanup group: " + group._getRef().getValue(), e);
      }
   }


   @Transactional(readOnly = true)
   protected List<SecondaryGroupImpl<?, ?>> findRecovering() {
      List<SecondaryGroupImpl<?, ?>> result = new ArrayList<SecondaryGroupImpl<?, ?>>();

      for (SecondaryGroupEntity entity : groupRepository.findRecovering()) {


         SecondaryGroupImpl<?, ?> group = (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(entity.getMoValue());
         group.load(groupRepository);

         entity.getVirtualMachines().size();         // force subqueries to fetch the required entries
         result.add(group);
      }

      return result;
   }

   /**
    * Never throws despite its signature: any failure in recoveryCleanup is logged as a warning.
    */
   public void init() throws Exception {
      try {
         recoveryCleanup();
      } catch (Exception e) {
         log.warn("Recovery cleanup was unsuccessful. In-progress recoveries may still remain.", e);
      }
   }
}
