/*
 * Runs as a task that destroys the replica image a group holds on its HBR server. go holds the
 * group's lock for the whole run, loads the group row, checks it with validate, hands a
 * RevertImageSpec to GroupImageManager.destroyHbrServerImage, and then marks the task succeeded or
 * failed. Failures are reported on the task rather than thrown: a load error becomes a plain
 * HmsRuntimeFault, two fault kinds pass through as raised, and createFault wraps every other
 * error. Spring injects the collaborators even though the job is built with new, as @Configurable
 * allows.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.InvalidGroupState;
import com.vmware.vim.binding.hms.fault.image.CannotRevertCommittedImage;
import com.vmware.vim.binding.hms.fault.image.DestroyImageFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class DestroyImageJob extends TaskRunnable {
   private static final Logger log = LoggerFactory.getLogger("hms.replica");

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private GroupImageManager groupImageManager;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   private final String groupMoId;
   /**
    * Appears in the task description from getTaskInfo; the destroy call itself is keyed by the
    * group.
    */
   private final String imageId;


   public DestroyImageJob(String groupMoId, String imageId) {
      this.groupMoId = groupMoId;
      this.imageId = imageId;
   }




   @Override
   public void go() throws Exception {
      task.setStateRunning();

      SecondaryGroupEntity groupEntity = null;
      // The lock is taken before the try so that the finally below releases it on every exit path,
      // including both early returns.
      String lockToken = lockManager.lock(groupMoId);

      try
      {
         try {
            // Any load failure ends the task with a generic fault and returns; the finally still
            // frees the lock.
            groupEntity = getGroupEntity();
         } catch (Exception e) {
            task.setStateError(
               new HmsRuntimeFault("Could not retrieve replication group "
                  + groupMoId + " from database."));
            return;
         }

         try {
            // Validation has to come first, because destroyGroupImage dereferences getHbrServer,
            // which validate has already confirmed is non-null.
            validate(groupEntity);

            destroyGroupImage(groupEntity);

            task.setStateSuccess();
         } catch (Exception ex) {
            String message = "Error destroying image for replication group '"
                     + groupMoId + "': " + ex.getMessage();
            log.error(message, ex);
            if (task != null) {
               Exception errorToReport = ex;

               // These two fault kinds are reported unchanged; every other failure, including
               // InvalidGroupState and GroupCommittedToImage from validate, is wrapped into a
               // DestroyImageFault.
               if (ex instanceof CannotRevertCommittedImage ||
                     ex instanceof ManagedObjectNotFound) {
                  errorToReport = ex;
               } else {
                  // Fallback name used when no group entity was loaded.
                  String groupName = "unknown";

                  if (groupEntity != null) {
                     groupName = groupEntity.getName();
                  }

                  errorToReport = createFault(datastoreInfoMap, groupMoId,
                        groupName, ex);
               }
               task.setStateError(errorToReport);
            }
            return;
         }
      }
      finally
      {
         lockManager.release(lockToken);
      }
   }




   /**
    * The checks run in a fixed order, so the first failing rule decides the fault: a missing row
    * gives ManagedObjectNotFound carrying a Group reference, a row with no HBR server or not
    * configured gives InvalidGroupState, and a committed group gives GroupCommittedToImage.
    */
   private void validate(SecondaryGroupEntity groupEntity)
            throws InvalidGroupState {

      if (groupEntity == null) {
        ManagedObjectNotFound monf = new ManagedObjectNotFound();
        monf.setObj(new MoRef(Group.class, groupMoId));
        monf.setMessage("HMS Group managed object '" + groupMoId + "' not found");
        throw monf;
      }

      if (groupEntity.getHbrServer() == null || !groupEntity.isConfigured()) {
         throw new InvalidGroupState("Group is not properly configured");
      }

      if (groupEntity.isCommitted()) {
         throw new GroupCommittedToImage();
      }
   }




   @Transactional(readOnly = true)
   private SecondaryGroupEntity getGroupEntity() throws Exception {
      return secondaryGroupRepository.find(groupMoId);
   }




   private void destroyGroupImage(SecondaryGroupEntity groupEntity)
            throws Exception {
      // The spec carries the group's mo value, the HBR server's UUID and the group's id on that
      // server; the success message is logged only after this call returns without throwing.
      groupImageManager.destroyHbrServerImage(new RevertImageSpec(
               groupEntity.getMoValue(), groupEntity.getHbrServer().getUuid(),
               groupEntity.getHbrServerGroupId()));
      log.info("Image for group '" + groupMoId + "' was destroyed.");
   }


   /**
    * Builds the fault from the group id and name, then attaches the cause:
    * FaultFactory.unpackFault runs first, and if its result is an HBR fault, it is converted with
    * the datastore map before being set as the fault cause.
    */
   public static DestroyImageFault createFault(
                                               DatastoreInfoMap datastoreInfoMap,
                                               String groupMoId,
                                               String groupName,
                                               Exception ex) {
      DestroyImageFault fault = new DestroyImageFault(null, groupMoId, groupName);
      Exception cause = FaultFactory.unpackFault(ex);

      if (HbrFaultConverter.isHbrFault(cause)) {
         cause = HbrFaultConverter.convertHbrFault(datastoreInfoMap,
               cause, null);
      }

      fault.setFaultCause(cause);
      fault.setMessage("Error destroying replica image for group  '" + groupMoId
               + "'.");

      return fault;
   }




   @Override
   protected String getTaskInfo() {
      return new StringBuilder(super.getTaskInfo())
            .append("; groupMoId: ").append(groupMoId)
            .append("; imageId: ").append(imageId).toString();
   }
}
