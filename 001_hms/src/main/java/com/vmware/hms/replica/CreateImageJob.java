/*
 * Runs a task that creates a failover or test bubble image for a secondary group, as described by
 * a CreateImageSpec. go validates the spec, marks the task running and cancels any replica move of
 * the group. It then holds the group lock while createImage loads the group, checks the instance,
 * configuration and commit state, and asks GroupImageManager for the image that becomes the task
 * result. Failures are logged and either rethrown unchanged or wrapped into a
 * CreateTestBubbleImageFault or CreateFailoverImageFault built by getErrorMessage and
 * prepareCreateImageError. The group lookup goes through a read-only transactional wrapper whose
 * static body the AspectJ closure also calls.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.vmomifacade.adapters.ReplicaMoveManagerBase;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupInstanceNotFoundFault;
import com.vmware.vim.binding.hms.fault.InvalidGroupState;
import com.vmware.vim.binding.hms.fault.datastore.InvalidTargetStorageTypesHierarchy;
import com.vmware.vim.binding.hms.fault.datastore.StorageFault;
import com.vmware.vim.binding.hms.fault.image.CreateFailoverImageFault;
import com.vmware.vim.binding.hms.fault.image.CreateImageErrorFault;
import com.vmware.vim.binding.hms.fault.image.CreateTestBubbleImageFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class CreateImageJob extends TaskRunnable {

   private static final Logger log = LoggerFactory.getLogger(
      CreateImageJob.class);

   /**
    * Read by every step: the group id, the optional instance id, the image flags and the location
    * passed to the image manager.
    */
   protected final CreateImageSpec spec;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private GroupImageManager groupImageManager;

   @Autowired
   private GroupInstanceRepository groupInstanceRepository;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private ReplicaMoveManagerBase replicaMoveManager;


   /**
    * Create group image job ctr.
    *
    * @param spec a {@link CreateImageSpec} object that contains the image creation specification.
    */
   public CreateImageJob(CreateImageSpec spec) {
      this.spec = spec;
   }

   /**
    * Entry point into task processing.
    */
   @Override
   public void go() throws Exception {

      // With instance id i7 the log reads "...created successfully for instance i7"; without one
      // the suffix is empty.
      String info = "";
      if (spec.getGroupInstanceId() != null) {
         info = " for instance " + spec.getGroupInstanceId();
      }
      log.info("'Create failover image' task created successfully" + info);

      // Validation runs before the try, so anything it throws escapes unwrapped and the task is
      // never marked running.
      spec.validate();

      try {

         task.setStateRunning();

         // Cancelling happens before and outside the group lock; if it throws, the generic catch
         // below wraps the failure with no server details.
         replicaMoveManager.cancelMove(spec.getGroupMoId());

         GroupImageEntity groupImage;

         String lockToken = lockManager.lock(spec.getGroupMoId());

         try {
            groupImage = createImage(spec);

         } finally {
            // Released in finally, so the lock is freed whether createImage returns or throws.
            lockManager.release(lockToken);
         }

         task.setStateSuccess(groupImage);

      } catch (final InvalidGroupState
                  | InvalidTargetStorageTypesHierarchy
                  | CreateImageErrorFault faultEx) {
         // createImage has already logged and shaped these, including its own
         // CreateImageErrorFault wrappers, so they pass through as they are.
         throw faultEx;
      } catch (Exception ex) {
         // Catch all remaining exceptions

         final String errMsg = getErrorMessage(spec, null, ex.getMessage());
         // This branch covers failures outside createImage, such as task state, move cancellation
         // or locking, so no group is known and the fault carries no server name or address.
         log.error(errMsg, ex);

         final Exception faultCause = FaultFactory.unpackFault(ex);
         // The fault message is built with null details and ends with a period; the exception's
         // own message appears only in the log.
         final CreateImageErrorFault cause = prepareCreateImageError(
            spec, null, getErrorMessage(spec, null, null), faultCause);

         throw cause;
      }
   }

   /**
    * Checks run in a fixed order: group found, instance found when one is requested, server set
    * and group configured, and group not yet committed; only then is the image created.
    */
   private GroupImageEntity createImage(final CreateImageSpec spec) throws InvalidGroupState {
      GroupImageEntity groupImageEntity = null;
      String instanceId = spec.getGroupInstanceId();
      String groupMoId = spec.getGroupMoId();
      SecondaryGroupEntity group = null;

      try {
         // Prefetch makes the lookup touch the lazy retention policy tiers so they are loaded
         // before the group is used here.
         group = getSecondaryGroupEntity(groupMoId, true);
         if (group == null) {
            ManagedObjectNotFound monf = new ManagedObjectNotFound();
            monf.setObj(new MoRef(Group.class, groupMoId));
            monf.setMessage("HMS Group managed object '" + groupMoId + "' not found");
            throw monf;
         }

         GroupInstanceEntity instance = null;
         // A null instance id skips this lookup and passes a null instance, which the error
         // messages report as <latest>.
         if (instanceId != null) {
            instance = groupInstanceRepository.findById(groupMoId, instanceId);
            if (instance == null) {
               throw new GroupInstanceNotFoundFault("Cannot find group instance id '" + instanceId + "'");
            }
         }

         if (group.getHbrServer() == null || ! group.isConfigured()) {
            throw new InvalidGroupState("Group is not properly configured");
         }

         if (group.isCommitted()) {
            // This fault, like ManagedObjectNotFound and GroupInstanceNotFoundFault, falls to the
            // generic catch below and leaves wrapped in a CreateImageErrorFault.
            throw new GroupCommittedToImage();
         }

         // Example: the spec asks for snapshotPITImages but the group has no retention policy, so
         // false is passed on and the override is logged.
         boolean snapshotPITImages = spec.isSnapshotPITImages();
         if (! group.isRetentionPolicyConfigured() && snapshotPITImages) {
            snapshotPITImages = false;
            log.info("Ignoring snapshotPITImages flag - no retention policy set");
         }

         groupImageEntity = groupImageManager.createImage(groupMoId, instance,
                 spec.isTestBubbleImage(), spec.isRemoveExistingTestImages(), snapshotPITImages,
                 spec.isDisableNics(), spec.isKeepOnlyReplicatedDisks(), spec.getLocation(),
                 spec.isOptimizeReprotect());

         final String imageType = (spec.isTestBubbleImage()) ? "test bubble" : "failover";
         log.info("A " + imageType + " image '" + groupImageEntity.getHbrGroupImageMoId() + "' for "
               + "group instance: '" + instanceId + "' of group '" + groupMoId
               + "' was successfully created.");

      } catch (final InvalidGroupState | InvalidTargetStorageTypesHierarchy faultEx) {
         final String errMsg = getErrorMessage(spec, group, faultEx.getMessage());
         log.error(errMsg, faultEx);
         throw faultEx;

      } catch (StorageFault faultEx) {
         final String errMsg = getErrorMessage(spec, group, faultEx.getMessage());
         log.error(errMsg, faultEx);
         throw prepareCreateImageError(spec, group, getErrorMessage(spec, group, null), faultEx);
      } catch (Exception ex) {
         // Catch all remaining exceptions

         final String errMsg = getErrorMessage(spec, group, ex.getMessage());
         log.error(errMsg, ex);

         // Other exceptions first go through FaultFactory.unpackFault, and its result becomes the
         // wrapper's cause.
         final Exception faultCause = FaultFactory.unpackFault(ex);
         final CreateImageErrorFault cause = prepareCreateImageError(
            spec, group, getErrorMessage(spec, group, null), faultCause);

         throw cause;
      }
      return groupImageEntity;
   }

   @Transactional(readOnly = true)
   private SecondaryGroupEntity getSecondaryGroupEntity(String groupMoId, boolean prefetch) {
      return getSecondaryGroupEntityBody(this, groupMoId, prefetch);
   }

   // body of getSecondaryGroupEntity(String, boolean), also invoked through the transaction closure
   static final SecondaryGroupEntity getSecondaryGroupEntityBody(CreateImageJob job, String groupMoId,
                                                                          boolean prefetch) {
      SecondaryGroupEntity secondaryGroupEntity =
              job.secondaryGroupRepository.find(groupMoId);
      // Skipped for a missing group or when prefetch is false; the entity is then returned without
      // touching the tiers.
      if (prefetch && secondaryGroupEntity != null) {
         // force loading of the lazy retention policy tiers collection
         secondaryGroupEntity.getRetentionPolicyTiers().size();
      }
      return secondaryGroupEntity;
   }


   /**
    * Example: a failover spec with no instance id, group g1, no group entity and details "boom"
    * gives "Error creating failover image from instance <latest> for group 'g1': boom"; with null
    * details it ends "for group 'g1'.".
    */
   private String getErrorMessage(CreateImageSpec spec, SecondaryGroupEntity group,
                                  String details) {
      final String groupMoId = spec.getGroupMoId();

      String groupPart = "";
      // Server name and address are added only when the group entity was loaded with a server.
      if (group != null && group.getHbrServer() != null) {
         groupPart = " on VR Server '" + group.getHbrServer().getServerName()
               + "' (address '" + group.getHbrServer().getServerAddress() + "')";
      }

      String instancePart = (spec.getGroupInstanceId() != null)
            ? "'" + spec.getGroupInstanceId() + "'" : "<latest>";

      String imageType = spec.isTestBubbleImage() ? "test bubble" : "failover";

      String message = "Error creating "
            + imageType + " image from instance "
            + instancePart + " for group '" + groupMoId + "'" + groupPart;
      message = (details != null) ? message + ": " + details : message + ".";
      return message;
   }

   @SuppressWarnings("checkstyle:LineLength")
   private CreateImageErrorFault prepareCreateImageError(final CreateImageSpec spec,
                                                         SecondaryGroupEntity group,
                                                         final String message,
                                                         final Exception faultCause) {
      final String groupMoId = spec.getGroupMoId();

      String hbrServerName = null;
      String hbrServerAddress = null;
      if (group != null && group.getHbrServer() != null) {
         hbrServerName = group.getHbrServer().getServerName();
         hbrServerAddress = group.getHbrServer().getServerAddress();
      }

      CreateImageErrorFault fault;
      // The test bubble flag picks the fault subtype. The constructor's message slot is null and
      // is set afterwards, and the server fields stay null without a group or its server.
      if (spec.isTestBubbleImage()) {
         fault = new CreateTestBubbleImageFault(null, groupMoId, hbrServerName,
            hbrServerAddress);
      } else {
         fault = new CreateFailoverImageFault(null, groupMoId, hbrServerName,
            hbrServerAddress);
      }
      fault.setMessage(message);
      fault.setFaultCause(faultCause);

      return fault;
   }

   @Override
   protected String getTaskInfo() {
      // Newlines in the spec's text are removed so the task info stays on one line.
      return super.getTaskInfo() + "; " + spec.toString().replace("\n", "");
   }

}
