/*
 * Runs as a recurring job that clears disks scheduled for removal from a VR Server (HbrServer).
 * Each run reads one page of removal records and copies them into HbrDiskInfo values. For each
 * record it locks the owning group and checks that the record still exists. It then asks the
 * server's replica VM to remove the disk and waits for that task. If the server no longer holds
 * the disk, it deletes the placeholder file on the target, updates the secondary group's disk
 * entity and deletes the record. A record that is not deleted is read again in a later run.
 */
package com.vmware.hms.replica;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.HbrDiskRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.job.RecurringJob;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskInUse;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotFound;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotUnconfigured;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodically executed job that handles cleanup of disks that were scheduled
 * for removal from a VR Server (HbrServer). Each run tries to remove a batch
 * of the scheduled disks from their HbrServer and to delete their placeholder
 * disk files on the target.
 */
@Configurable
public class HbrDisksRemovalJobImpl extends RecurringJob {

   /**
    * Time to wait for the lock of the group that is being processed. If the
    * lock cannot be obtained in time, the disk is skipped until the next run.
    */
   private static final int LOCK_GROUP_TIMEOUT = 1000; // milliseconds

   /** The logger. */
   public static final Logger log =
      LoggerFactory.getLogger("hms.replica.hbrdiskdelete.job");

   /**
    * Set once by the constructor; processHbrDisk uses it to find an HbrServer by UUID, and
    * getLocalVcView uses it to get the local VC server.
    */
   private final ServerRegistryHms serverRegistry;

   /**
    * Holds the HbrDiskEntity removal records; a disk is scheduled for removal exactly while its
    * record exists, and findByReplicationId signals a missing record with NoResultException.
    */
   @Autowired
   private HbrDiskRepository hbrDiskRepository;

   @Autowired
   private DiskRepository diskRepository;

   /**
    * lock returns a token for the group id, and release takes that token back in the finally block
    * of go().
    */
   @Autowired
   private LocksManager lockManager;

   /**
    * Passed to ConfigHelper so it can locate the datastore when deleting a placeholder file.
    */
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   /**
    * Supplies the SecondaryGroupEntity whose first virtual machine's disk list
    * markAsRemovedOnTarget updates.
    */
   @Autowired
   protected SecondaryGroupRepository secondaryGroupRepository;

   /**
    * Page size for getDisksToProcess, and so the most disks one run can handle.
    */
   private final int disksPerRun;

   /**
    * Instantiates the job with a given interval for running the job.
    *
    * @param scheduleInterval
    *           the time between executions
    * @param disksPerRun
    *           the number of disks to process per one round
    * @param serverRegistry
    *           HMS server registry needed to access the HbrServer
    */
   public HbrDisksRemovalJobImpl(final long scheduleInterval,
         final int disksPerRun, ServerRegistryHms serverRegistry) {

      // RecurringJob receives the interval between executions.
      super(scheduleInterval);
      this.disksPerRun = disksPerRun;
      this.serverRegistry = serverRegistry;
   }

   @Override
   public void go() throws Exception {
      log.trace("Executing " + Exceptions.getCurrentMethodName());

      // The batch is a snapshot taken before any lock is held, so processHbrDisk checks each
      // record again once its group is locked.
      List<HbrDiskInfo> disksToProcess = getDisksToProcess();

      for (HbrDiskInfo hbrDiskInfo : disksToProcess) {
         String groupMoId = hbrDiskInfo.getGroupId();
         // A record without a group id cannot be locked, so it is deleted instead of being kept;
         // otherwise it would fail the same way on every run.
         if (null == groupMoId) {
            log.error("Missing groupMoId into " + hbrDiskInfo.getReplicationId());
            removeHbrDiskRemovalJob(hbrDiskInfo.getReplicationId());
            continue;
         }
         String groupLock = null;
         // Locking the group id makes this disk's work wait for other holders of the same group
         // lock; if the lock is not granted within LOCK_GROUP_TIMEOUT, the exception skips this
         // disk until the next run.
         try {
            // Lock the source group, id by the HbrDiskInfo entity
            groupLock =
               lockManager.lock(groupMoId, LOCK_GROUP_TIMEOUT, TimeUnit.MILLISECONDS);

            processHbrDisk(groupMoId, hbrDiskInfo);
         } catch (Exception e1) {
            log.trace(hbrDiskInfo + " processed with errors. The problem was "
                  + Exceptions.getStackTrace(e1));
         } finally {
            lockManager.release(groupLock);
         }
      }
   }

   /**
    * Removes the disk on HbrServer.
    *
    * @param groupMoId
    *           the id of the group the disk belongs to
    * @param hbrDiskInfo
    *           the entity representing the disk on a particular VR Server and
    *           VR VM
    * @throws ExecutionException
    * @throws InterruptedException
    */
   private void processHbrDisk(String groupMoId, HbrDiskInfo hbrDiskInfo) throws InterruptedException,
         ExecutionException {

      log.trace("Processing " + hbrDiskInfo);

      // The record may be deleted between reading the page and getting the lock, when the user
      // cancels the removal; such a disk is left untouched.
      if (!isStillScheduledForRemoval(hbrDiskInfo.getReplicationId())) {
         log.info("Disk " + hbrDiskInfo.getReplicationId()
               + " is no longer scheduled for removal. Skipping it.");
         return;
      }

      // UUID.fromString throws IllegalArgumentException on a malformed string, and that exception
      // reaches the catch in go().
      UUID hbrSvrUuid = UUID.fromString(hbrDiskInfo.getHbrServerUuid());
      ManagedObjectReference diskMoRef = hbrDiskInfo.getDiskMoRef();
      ManagedObjectReference vmMoRef = hbrDiskInfo.getVmMoRef();

      log.trace("Looking for VR Server with UUID= " + hbrSvrUuid);

      // Decides the outcome. readyToDeleteFileOnTarget means delete the file, update the group and
      // drop the record. deleteFromHbrDiskRemoveDb alone means only drop the record. If both stay
      // false, the record is retried.
      boolean deleteFromHbrDiskRemoveDb = false;
      boolean readyToDeleteFileOnTarget = false;

      HbrServer hbrServer = serverRegistry.getHbrServer(hbrSvrUuid);
      // An unknown server drops the record without deleting the placeholder file or touching the
      // group entity.
      if (null == hbrServer) {
         log.trace("VR Server with UUID= " + hbrSvrUuid
               + " is not known to this HMS.");
         // the HbrServer is not known to this HMS
         deleteFromHbrDiskRemoveDb = true;
      } else {
         HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
         // remove corresponding disk from VR VM on HbrServer
         log.trace("Creating stub for VR VM " + vmMoRef);
         // The stub's reference is built by getVmMoRef from the stored VM id and the
         // VirtualMachine type name.
         VirtualMachine hbrVm =
            (VirtualMachine) hbrServerView.createStub(VirtualMachine.class, vmMoRef);

         try {
            log.debug("Removing disk " + diskMoRef + " from VR VM " + hbrVm);
            // removeDisk returns a task reference and waitForHbrTask blocks on it; a fault thrown
            // by either call lands in the catches below.
            ManagedObjectReference hbrTaskRef = hbrVm.removeDisk(diskMoRef);

            HbrTaskMonitor.waitForHbrTask(hbrServerView, hbrTaskRef, "Remove disk");

            log.info("Successfully removed disk " + diskMoRef.getValue()
                  + " from VR VM " + vmMoRef.getValue() + " at VR " + hbrSvrUuid);

            // mark the disk as removed from the VR Server
            markAsRemovedFromHbrServer(hbrDiskInfo.getReplicationId());
            readyToDeleteFileOnTarget = true;

         } catch (HbrDiskNotFound e) {
            log.info("Could not remove disk " + diskMoRef + " from VR VM " + hbrVm
                  + ", because the disk is not associated with" +
                  " this virtual machine.");
            readyToDeleteFileOnTarget = true;

         } catch (HbrDiskNotUnconfigured e) {
            log.info("Could not remove disk " + diskMoRef + " from VR VM " + hbrVm
                  + ", because the disk was not" +
                  " previously unconfigured.");
            // Leaving both flags false, so this disk will be processed again.
            readyToDeleteFileOnTarget = false;
         } catch (HbrDiskInUse e) {
            log.info("Could not remove disk " + diskMoRef + " from VR VM " + hbrVm
                  + ", because the disk is still in use" +
                  " (e.g. it is part of an instance of image).");

         } catch (ManagedObjectNotFound e) {
            log.info("Could not remove disk " + diskMoRef + " from VR VM " + hbrVm
                  + ", because the disk or the VM doesn't exist.");
            readyToDeleteFileOnTarget = true;

         } catch (Exception e) {
            // Leaving both flags false, so this disk will be processed again.
            log.error("Could not remove disk " + diskMoRef + " from VR VM " + hbrVm
                  + " on VR Server with UUID=" + hbrSvrUuid + " (" + hbrServer + ").", e);
         }
      }

      // Failures while deleting the file are logged inside deletePlaceholderDiskFile and do not
      // stop these steps, so the record is dropped even if the file remains.
      if (readyToDeleteFileOnTarget) {
         deletePlaceholderDiskFile(hbrDiskInfo);
         // Group and record updates happen only after the file step, so a failure in
         // markAsRemovedOnTarget propagates to go() with the record still present.
         markAsRemovedOnTarget(groupMoId, hbrDiskInfo.replicationId);
         deleteFromHbrDiskRemoveDb = true;
      }

      // Deleting the record is what stops the next run from picking this disk up again.
      if(deleteFromHbrDiskRemoveDb){
         // Remove the HbrDiskInfo record too, to prevent re-process of
         // the disk.
         this.removeHbrDiskRemovalJob(hbrDiskInfo.getReplicationId());
      } else {
         log.debug("Entity " + hbrDiskInfo + " will be processed again.");
      }
   }

   /**
    *
    * Returns true if the disk is still scheduled for removal. The user can
    * remove a disk that was added for removal. Therefore, check DB if the disk
    * is still scheduled for removal to minimize the possibility to delete a
    * disk after it was used.
    *
    * @param replicationId
    *           the replication id of the disk
    * @return true if this was still scheduled for removal at the moment of
    *         execution
    */
   @Transactional(readOnly = true)
   private boolean isStillScheduledForRemoval(final String replicationId) {

      // Existence is tested by whether the lookup throws NoResultException; the returned entity is
      // not used.
      try {
         hbrDiskRepository.findByReplicationId(replicationId);
         return true;
      } catch (NoResultException e) {
         // ignore
      }

      return false;
   }


   /**
    * Marks the disk from the latest replication group's secondary VM as
    * "removedOnTarget".
    *
    * @param groupMoId latest replication group's ID.
    * @param replicationId the ID of the disk in the replication.
    */
   @Transactional
   private void markAsRemovedOnTarget(final String groupMoId,
         final String replicationId) {

      // Yields null when the group is unknown, and then nothing is changed.
      SecondaryGroupEntity groupEntity =
            secondaryGroupRepository.find(groupMoId);

      if (null != groupEntity) {
         // Only the first virtual machine of the group is examined; an empty list makes get(0)
         // throw, and the exception reaches the catch in go().
         VirtualMachineEntity entity =
               groupEntity.getVirtualMachines().get(0); // first secondary
                                                        // virtual machine of
                                                        // the group
         List<DiskEntity> disks = entity.getDisks();
         for (Iterator<DiskEntity> i = disks.iterator(); i.hasNext();) {
            DiskEntity diskEntity = i.next();
            if (replicationId.equals(diskEntity.getReplicatedDiskId())) {
               // A disk already removed from the source has nothing left on either side, so its
               // entity is dropped from the list. Otherwise only removedOnTarget is set. For
               // example, removedFromSource=false yields removedFromSource=false,
               // removedOnTarget=true.
               if (diskEntity.isRemovedFromSource()) {
                  i.remove();
               } else {
                  diskEntity.setRemovedOnTarget(true);
               }
               break; // only the first matching disk is handled
            }
         } // for all disks
      } // if the entity is known
   }

   /**
    * Deletes the placeholder disk file, unless it is an offline copy.
    *
    * @param hbrDiskInfo
    *           contains information about the location of this file
    */
   private void deletePlaceholderDiskFile(HbrDiskInfo hbrDiskInfo) {
      String datastoreMoId = hbrDiskInfo.getDatastoreMoId();
      String datastorePath = hbrDiskInfo.getDatastorePath();
      String fileName = hbrDiskInfo.getFileName();

      // Shared description of the file, used in the debug, error and offline-copy log messages.
      final String placeholderDisk = "placeholder disk file '" + fileName
            + "' located in folder '" + datastorePath
            + "' on datastore with MoId=" + datastoreMoId;

      // Offline copies are never deleted, but the caller still drops the record, so they are not
      // revisited.
      if (!hbrDiskInfo.isOfflineCopy()) {
         try {
            log.debug("Deleting " + placeholderDisk);
            // A failure to get the local VC view (HmsException) is caught here as well and only
            // logged.
            new ConfigHelper().removePlaceholderDiskFile(datastoreInfoMap,
                  datastoreMoId, datastorePath, fileName, getLocalVcView());
         } catch (Exception e) {
            log.error("Could not delete " + placeholderDisk, e);
         }

      } else {
         log.debug("The " + placeholderDisk
               + " is an offline copy. Will not delete the file.");
      }
   }

   /**
    * Retrieves up to <code>disksPerRun</code> disks that are scheduled for
    * removal.
    *
    * @return a list of disks scheduled for removal
    */
   @Transactional(readOnly = true)
   private List<HbrDiskInfo> getDisksToProcess() {
      // Reads the first page of at most disksPerRun records; with disksPerRun=10, a run sees up to
      // ten disks.
      Page<HbrDiskEntity> vmPage =
            hbrDiskRepository.readPage(disksPerRun, 0);

      // Field values are copied into HbrDiskInfo so later steps use plain strings and flags, not
      // the entities read here.
      List<HbrDiskInfo> disksToProcess = new LinkedList<HbrDiskInfo>();
      for (HbrDiskEntity diskEntity : vmPage.content()) {
         disksToProcess.add(new HbrDiskInfo(diskEntity));
      }

      return disksToProcess;
   }

   /**
    * Marks the disk as removed from its HbrServer.
    *
    * @param replicationId
    */
   @Transactional
   private void markAsRemovedFromHbrServer(final String replicationId) {
      // Throws NoResultException when the record no longer exists; nothing here catches it.
      HbrDiskEntity entity =
            hbrDiskRepository.findByReplicationId(replicationId);

      // The flag is set on the stored record, which the caller normally deletes right afterwards.
      entity.setDiskRemovedFromHbr(true);
   }

   /**
    * Removes the request to delete the disk from the target.
    *
    * @param replicationId
    */
   @Transactional
   private void removeHbrDiskRemovalJob(final String replicationId) {
      // A missing record is only warned about, so calling this twice for the same id, or after the
      // user cancelled, does not fail.
      try {
         HbrDiskEntity entity =
               hbrDiskRepository.findByReplicationId(replicationId);

         hbrDiskRepository.remove(entity);

      } catch (NoResultException e) {
         log.warn("removeHbrDiskRemovalJob replicationId=" + replicationId
               + " FAILED (disk not found)");
      }
   }

   /**
    * Any failure while reaching the local VC server or its admin view is rethrown as HmsException
    * with the cause attached.
    */
   protected VcServerView getLocalVcView() throws HmsException {
      VcServer vcServer;
      VcServerView vcView = null;
      try {
         vcServer = serverRegistry.getLocalVcServer();
         vcView = (VcServerView) vcServer.getAdminView();
      } catch (Exception e) {
         throw new HmsException("Error getting local VC view.", e);
      }
      return vcView;
   }

   /**
    * This is a DTO that serves for gathering several fields from several
    * entities.
    *
    */
   private static class HbrDiskInfo {
      /**
       * Every field is final and set once from an HbrDiskEntity, so the values stay fixed while
       * the disk is processed.
       */
      private final String groupId;
      private final String hbrServerUuid;
      private final String vmMoId;
      private final String diskMoId;
      private final String datastoreMoId;
      private final String datastorePath;
      private final String fileName;
      private final boolean isDiskRemovedFromHbr;
      private final boolean isOfflineCopy;
      private final String replicationId;
      private final int deviceKey;

      /**
       * Copies all fields in one step, so later methods read fixed values rather than the entity.
       */
      public HbrDiskInfo(HbrDiskEntity entity) {
         this.groupId = entity.getGroupId();
         this.hbrServerUuid = entity.getHbrServerUuid();
         this.vmMoId = entity.getVmMoId();
         this.diskMoId = entity.getDiskMoId();
         this.datastoreMoId = entity.getDatastoreMoId();
         this.datastorePath = entity.getDatastorePath();
         this.fileName = entity.getFileName();
         this.isDiskRemovedFromHbr = entity.isDiskRemovedFromHbr();
         this.isOfflineCopy = entity.isOfflineCopy();
         this.replicationId = entity.getReplicationId();
         this.deviceKey = entity.getDeviceKey();
      }

      /**
       * @return the hbrServerUuid
       */
      public String getHbrServerUuid() {
         return hbrServerUuid;
      }

      /**
       * @return the vmMoId
       */
      public String getVmMoId() {
         return vmMoId;
      }

      /**
       * @return the diskMoId
       */
      public String getDiskMoId() {
         return diskMoId;
      }

      /**
       * @return the datastoreMoId
       */
      public String getDatastoreMoId() {
         return datastoreMoId;
      }

      /**
       * @return the datastorePath
       */
      public String getDatastorePath() {
         return datastorePath;
      }

      /**
       * @return the fileName
       */
      public String getFileName() {
         return fileName;
      }

      /**
       * @return the isOfflineCopy
       */
      public boolean isOfflineCopy() {
         return isOfflineCopy;
      }

      /**
       * @return the replicationId
       */
      public String getReplicationId() {
         return replicationId;
      }

      /**
       * @return the deviceKey
       */
      public int getDeviceKey() {
         return deviceKey;
      }

      public String getGroupId() {
         return groupId;
      }

      /**
       * @return the vm MoRef
       */
      public ManagedObjectReference getVmMoRef() {
         // Builds a new reference on every call from the VirtualMachine vmodl type name and the
         // stored VM id.
         ManagedObjectReference result =
               new MoRef(MoRef.getVmodlTypeName(VirtualMachine.class), vmMoId);
         return result;
      }

      /**
       * @return the disk MoRef
       */
      public ManagedObjectReference getDiskMoRef() {
         // Builds a new reference on every call from the Disk vmodl type name and the stored disk
         // id.
         ManagedObjectReference result =
               new MoRef(MoRef.getVmodlTypeName(Disk.class), diskMoId);
         return result;
      }

      /**
       * Used in trace and debug logs; replicationId and deviceKey are not included.
       */
      @Override
      public String toString() {
         StringBuilder objString = new StringBuilder(80);
         objString.append(this.getClass().getCanonicalName());
         objString.append(" : ");

         objString.append("groupId = ");
         objString.append(groupId);

         objString.append(", HBR UUID = ");
         objString.append(hbrServerUuid);

         objString.append(", HBR VM = ");
         objString.append(vmMoId);

         objString.append(", HBR disk = ");
         objString.append(diskMoId);

         objString.append(", placeholder Datastore MoId = ");
         objString.append(datastoreMoId);

         objString.append(", placeholder Datastore path = ");
         objString.append(datastorePath);

         objString.append(", placeholder filename = ");
         objString.append(fileName);

         objString.append(", placeholder isOfflineCopy = ");
         objString.append(isOfflineCopy);

         objString.append(", isDiskRemovedFromHbr = ");
         objString.append(isDiskRemovedFromHbr);

         return objString.toString();
      }
   }
}
