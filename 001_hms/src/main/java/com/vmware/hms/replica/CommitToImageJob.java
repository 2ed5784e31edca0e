/*
 * Runs a task that commits a secondary group to an image. go marks the task running, takes the
 * group lock, and has commitToImage look up the group and pass it to GroupImageManager with the
 * image id and consolidation flag. It then removes the group's recorded traffic, releases the lock
 * and stores the returned image entity as the task result. GroupCommittedToImage,
 * CommitToImageFault and ManagedObjectNotFound propagate unchanged, while any other exception
 * becomes a CommitToImageFault naming the group's server. Each transactional wrapper delegates to
 * a static body that the AspectJ closures also call.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.hbr.loadbalancer.LwdTrafficStorage;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.image.CommitToImageFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Commit a group to an image
 */
@Configurable
public class CommitToImageJob extends TaskRunnable {

   private static final Logger log = LoggerFactory.getLogger("hms.replica");

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private GroupImageManager groupImageManager;

   @Autowired
   private LwdTrafficStorage lwdTrafficStorage;

   /**
    * Keys the repository lookup, the lock and the traffic removal, and identifies the group in the
    * fault.
    */
   private final String groupMoId;

   private final String imageId;

   private final boolean consolidateDisks;

   public CommitToImageJob(String groupMoId, String imageId, boolean consolidateDisks) {
      this.groupMoId = groupMoId;
      this.imageId = imageId;
      this.consolidateDisks = consolidateDisks;
   }

   /**
    * Entry point for job
    *
    * @throws Exception
    */
   @Override
   public void go() throws Exception {
      try {
         task.setStateRunning();

         GroupImageEntity groupImageEntity;

         // The token returned by lock is the only handle for release, and the finally block
         // releases it even when the commit or the traffic removal throws.
         String lockToken = lockManager.lock(groupMoId);

         try {
            groupImageEntity = commitToImage();

            // Runs only after the commit has returned, so a failed commit leaves the group's
            // traffic entry in place.
            lwdTrafficStorage.removeGroupTraffic(groupMoId);
         } finally {
            lockManager.release(lockToken);
         }

         log.info("The group '" + groupMoId + "' was successfully committed.");

         // Success is recorded after the lock is released, with the image entity as the result.
         task.setStateSuccess(groupImageEntity);

      } catch (GroupCommittedToImage | CommitToImageFault | ManagedObjectNotFound faultEx) {
         // These faults already describe the failure, including the ManagedObjectNotFound raised
         // for a missing group, so they skip prepareFault.
         throw faultEx; // do not prepare fault

      } catch (Exception ex) {
         // any other error is reported as a generic commit to image fault
         Exception exception = prepareFault(ex);
         throw exception;
      }
   }

   @Transactional
   private GroupImageEntity commitToImage() throws Exception {
      return commitToImageBody(this);
   }

   // body of commitToImage(), also invoked through the transaction closure
   static final GroupImageEntity commitToImageBody(CommitToImageJob job) throws Exception {
      // A missing group yields a ManagedObjectNotFound whose MoRef names the group, and go
      // rethrows it unchanged.
      SecondaryGroupEntity group = job.secondaryGroupRepository.find(job.groupMoId);
      if (group == null) {
         ManagedObjectNotFound monf = new ManagedObjectNotFound();
         monf.setObj(new MoRef(Group.class, job.groupMoId));
         monf.setMessage("HMS Group managed object '" + job.groupMoId + "' not found");
         throw monf;
      }

      GroupImageEntity groupImageEntity = job.groupImageManager.commitToImage(
         group, job.imageId, job.consolidateDisks);

      return groupImageEntity;
   }

   @Transactional(readOnly = true)
   private Exception prepareFault(Exception ex) {
      return prepareFaultBody(this, ex);
   }

   // body of prepareFault(Exception), also invoked through the transaction closure
   static final Exception prepareFaultBody(CommitToImageJob job, Exception ex) {
      // The group is read again in a read-only transaction to put its server name and address into
      // the fault.
      SecondaryGroupEntity group = job.secondaryGroupRepository.find(job.groupMoId);
      String serverName = group.getHbrServer().getServerName();
      String serverAddress = group.getHbrServer().getServerAddress();

      String message = "Error committing to image for group " + job.groupMoId;

      // The attached cause is what FaultFactory.unpackFault returns for the caught exception,
      // while the fault's own message names only the group.
      Exception faultCause = FaultFactory.unpackFault(ex);

      CommitToImageFault fault = new CommitToImageFault(message, job.groupMoId,
         serverName, serverAddress);

      fault.setMessage(message);
      fault.setFaultCause(faultCause);
      return fault;
   }

   @Override
   protected String getTaskInfo() {
      // Example: groupMoId g1, imageId i1 and consolidateDisks true append "; groupMoId: g1;
      // imageId: i1; consolidateDisks: true".
      return super.getTaskInfo()
         + "; groupMoId: " + groupMoId
         + "; imageId: " + imageId
         + "; consolidateDisks: " + consolidateDisks;
   }
}
