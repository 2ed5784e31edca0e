/*
 * Keeps an in-memory cache of HBR group images keyed by HMS group managed object id and serves it
 * through the GroupImageRepository methods. Nothing is fetched from HBR until
 * datastoreInfoMapInitialized is completed by its event. After that, a per-HBR full load is
 * started on connect or on the first lookup; hbrInitTasks makes concurrent callers share one load.
 * A failed load is retried only for RemoteException, after a back-off. Subclasses supply the fetch
 * logic as GetHbrData tasks, which fill the map by completing a result future.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerRegisteredAppEvent;
import com.vmware.hms.net.HbrServerUnregisteredAppEvent;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.events.DatastoreInfoMapInitializedEvent;
import com.vmware.hms.vmomifacade.converters.hbr.image.HbrGroupImageConverter;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.exception.RemoteException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base class for common operations to retrieve HBR server's group image based information
 */
@Configurable
public abstract class HbrGroupImageSynchronizer implements GroupImageRepository, ConfigurableObject {
   public static final Logger LOGGER = LoggerFactory.getLogger("hms.remote.hbr");

   // Maximum time to wait for HBR data to get loaded
   private static final long WAIT_TIMEOUT = 20000;
   // Back-off time for re-initialization evaluation after failure
   private static final long ENABLE_RETRY_TIMEOUT = 30000;

   /**
    * Runs full-load tasks so they do not execute on the thread that completed
    * datastoreInfoMapInitialized.
    */
   @Autowired
   @Qualifier("threadPool")
   private Executor executor;

   /**
    * Used only to clear a failed hbrInitTasks entry after ENABLE_RETRY_TIMEOUT.
    */
   @Autowired
   @Qualifier("scheduledThreadPool")
   private ScheduledExecutorService scheduler;

   @Autowired
   private ServerRegistryHms hmsServerRegistry;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   protected HbrGroupImageConverter hbrGroupImageConverter;

   @Autowired
   private SecondaryGroupRepository groupRepository;

   /**
    * Completed once by onDatastoreInfoMapInitialized. Every load waits on it, and GetHbrData.run
    * fails while it is not done. The field hbrInitTasks below holds, per HBR, the future that
    * callers share for a full load, including failed ones until they are cleared.
    */
   protected final CompletableFuture<Void> datastoreInfoMapInitialized = new CompletableFuture<>();
   // Map of HBR load tasks
   private final ConcurrentMap<UUID, CompletableFuture<Map<String, GroupImageEntity>>> hbrInitTasks = new ConcurrentHashMap<>();

   // Map of HMS groups to HBR group images
   protected final ConcurrentMap<String, GroupImageEntity> groupImageMap = new ConcurrentHashMap<>();

   /**
    * Returns only the configured groups of the HBR. Inside the read-only transaction it touches
    * the first VM's disk collection of each group so that it can be read after the transaction
    * ends.
    */
   @Transactional(readOnly = true)
   protected List<SecondaryGroupEntity> loadHmsGroups(UUID hbrServerUuid) {
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
      // load lazy attributes to outside transaction
      List<SecondaryGroupEntity> hmsGroups = hbrServerEntity.getConfiguredGroups().stream()
            .filter(SecondaryGroupEntity::isConfigured)
            .collect(Collectors.toList());
      for (SecondaryGroupEntity group : hmsGroups) {
         List<SecondaryVirtualMachineEntity> vms = group.getSecondaryVirtualMachines();
         if (vms != null && vms.size() > 0) {
            SecondaryVirtualMachineEntity vm = vms.get(0);
            // size() forces the lazy disk collection to load while the session is open; only the
            // first VM of each group is touched.
            vm.getDisks().size();
         }
      }
      return hmsGroups;
   }

   /**
    * Throws ManagedObjectNotFound for an unknown id. It must be unchecked, since this method
    * declares no throws, which is why findByGroupMoId can catch it as a RuntimeException.
    */
   @Transactional(readOnly = true)
   protected SecondaryGroupEntity loadHmsGroup(String groupMoId) {
      SecondaryGroupEntity groupEntity = groupRepository.find(groupMoId);
      if (groupEntity == null) {
         ManagedObjectNotFound managedObjectNotFound = new ManagedObjectNotFound();
         managedObjectNotFound.setObj(new MoRef(Group.class, groupMoId));
         managedObjectNotFound.setMessage("HMS Group managed object '" + groupMoId + "' not found");
         throw managedObjectNotFound;
      }
      // load lazy attributes to outside transaction
      List<SecondaryVirtualMachineEntity> vms = groupEntity.getSecondaryVirtualMachines();
      if (vms != null && vms.size() > 0) {
         SecondaryVirtualMachineEntity vm = vms.get(0);
         vm.getDisks().size();
      }
      return groupEntity;
   }

   /**
    * Get HBR server UUID associated with HMS group managed object
    *
    * @param groupMoId
    *       HMS group managed object id
    * @return HBR server UUID
    */
   UUID getHbrUuid(String groupMoId) throws ManagedObjectNotFound {
      // Loads the whole group entity, including the lazy VM data, only to read its HBR server
      // UUID.
      SecondaryGroupEntity groupEntity = loadHmsGroup(groupMoId);
      return groupEntity.getHbrServer().getUuid();
   }

   /**
    * Factory for a task that fetches one image by its HBR reference for an already loaded group;
    * the task creates its own result future.
    */
   protected abstract GetHbrData<GroupImageEntity> createRetrieveHbrGroupActiveImageTask(UUID hbrUuid,
         ManagedObjectReference imageRef, SecondaryGroupEntity groupEntity);

   /**
    * Factory for a task that completes resultFuture with a map from HMS group id to image. The
    * retry path passes null for hmsGroupMoId to request all groups of the HBR.
    */
   protected abstract GetHbrData<Map<String, GroupImageEntity>> createRetrieveHbrGroupsActiveImagesTask(
         UUID hbrUuid, String hmsGroupMoId, CompletableFuture<Map<String, GroupImageEntity>> resultFuture);

   /**
    * Load test image data for a specific group participating in the image
    *
    * @param hbrUuid
    *       Uuid of the HBR in-which the image is present
    * @param hmsGroupMoId
    *       HMS group managed object id
    * @param imageRef
    *       Reference to HBR recovery point
    * @return Group test image with associated VMs for the group if any
    */
   public GroupImageEntity retrieveHbrGroupActiveImage(UUID hbrUuid, String hmsGroupMoId, ManagedObjectReference imageRef)
         throws Exception {
      // Throws ManagedObjectNotFound before any HBR work if the group does not exist.
      SecondaryGroupEntity groupEntity = loadHmsGroup(hmsGroupMoId);
      GetHbrData<GroupImageEntity> task = createRetrieveHbrGroupActiveImageTask(hbrUuid, imageRef, groupEntity);
      FutureTask<GroupImageEntity> result = new FutureTask<>(() -> {
         // Wait for the datastore info map to be initialized before running the task
         datastoreInfoMapInitialized.get();
         task.run();
         // Blocks until doGetHbrData completes the future; a task that never completes it leaves
         // this caller waiting forever.
         GroupImageEntity imageEntity = task.resultFuture.get();
         // Caches the fetched image so later findByGroupMoId calls return it without a reload.
         groupImageMap.put(hmsGroupMoId, imageEntity);
         return imageEntity;
      });
      // run() executes the task on the calling thread, so by the time waitToLoad is called the
      // FutureTask is already done. The null timeout therefore never blocks there, and only turns
      // a failure into an HMS fault.
      result.run();
      // TODO: think about timeout should it be configurable per request type?
      return waitToLoad(result, hmsGroupMoId, hbrUuid, null);
   }

   /**
    * Same flow as above, but it uses the multi-group task filtered to one group. A missing entry
    * returns null and is not cached.
    */
   public GroupImageEntity retrieveHbrGroupActiveImage(UUID hbrUuid, String hmsGroupMoId)
         throws Exception {
      GetHbrData<Map<String, GroupImageEntity>> task = createRetrieveHbrGroupsActiveImagesTask(hbrUuid, hmsGroupMoId,
            new CompletableFuture<>());
      FutureTask<GroupImageEntity> result = new FutureTask<>(() -> {
         // Wait for the datastore info map to be initialized before running the task
         datastoreInfoMapInitialized.get();
         task.run();
         GroupImageEntity imageEntity = task.resultFuture.get().get(hmsGroupMoId);
         if (imageEntity != null) {
            groupImageMap.put(hmsGroupMoId, imageEntity);
         } else {
            LOGGER.warn("No active image found for HMS group {} for HBR {}", hmsGroupMoId, hbrUuid);
         }
         return imageEntity;
      });
      result.run();
      // TODO: think about timeout should it be configurable per request type?
      return waitToLoad(result, hmsGroupMoId, hbrUuid, null);
   }

   /**
    * Returns null at once for an unknown group. Otherwise it waits up to WAIT_TIMEOUT for the
    * shared full load of that group's HBR, ignoring failure or timeout, then reads whatever the
    * map holds, which may be null.
    */
   @Override
   public GroupImageEntity findByGroupMoId(String groupMoId) {
      UUID hbrUuid;
      try {
         hbrUuid = getHbrUuid(groupMoId);
      } catch (RuntimeException exc) {
         LOGGER.debug("Failed to load Hbr UUID for group {}", groupMoId, exc);
         // Stop wasting time if HMS group is not found
         return null;
      }
      waitToLoadNoThrow(retryRetrieveHbrGroupsActiveImages(hbrUuid), Collections.emptyMap(), groupMoId, hbrUuid);
      // Retrieve group image after initialization has completed, retries or timeout to make sure that the
      // full load has completed and avoid possible race conditions
      return groupImageMap.get(groupMoId);
   }

   /**
    * Load HMS groups, MoId & active images to existing map dataSet
    *
    * @param hbrUuid
    *       HBR uuid, that we're doing the retry for.
    */
   private CompletableFuture<Map<String, GroupImageEntity>> retryRetrieveHbrGroupsActiveImages(UUID hbrUuid) {
      // HBR group image task will complete exceptionally for retry-able errors
      CompletableFuture<Map<String, GroupImageEntity>> taskFuture = new CompletableFuture<>();
      // This function should basically populate the groupImageMap from the HBR task, whatever
      // completes first. We need an initially thenApply stage as to avoid cyclic dependency reference to the
      // populateMapFuture stage in order to do the exception compensation.
      CompletableFuture<Map<String, GroupImageEntity>> populateImageMapFuture = taskFuture.thenApply(result -> {
         // Merges the loaded images into the shared map, overwriting any entry written earlier for
         // the same group.
         result.forEach((moId, entity) -> {
            GroupImageEntity currentImage = groupImageMap.put(moId, entity);
            if (currentImage != null) {
               LOGGER.warn("Existing image data found for group {} with id {}.", moId, currentImage.getId());
            }
         });
         // Do not remove the hbrInitTasks entry by default as this may remove newly replaced entry...
         return result;
      });
      // Register retry-able exception compensation after populate groups map step, thenApply stage is not
      // executed if the task future completes exceptionally
      // TODO: Later on we should consider at HBR to have a specific fault spec to use at retry-able errors
      // If the compensation was to be registered before thenApply, then one needs to remove hbrInitTasks entry too
      taskFuture.exceptionally(t -> {
         // Receives the throwable exactly as passed to completeExceptionally by GetHbrData, so
         // RemoteException is seen unwrapped. The value returned here only completes the stage
         // made by exceptionally. Callers of populateImageMapFuture still see the failure, and
         // waitToLoadNoThrow turns it into its empty default.
         if (!(t instanceof RemoteException)) {
            // TODO: double check and add all possible non-retryable errors from HBR
            LOGGER.warn("Load for Hbr {} failed with unretryable error: ", hbrUuid, t);
            // TODO: add to list of unsynchronized hbr groups.
            return Collections.emptyMap();
         }

         // Compared by identity: onHbrServerUnregistered or onConnect may already have replaced or
         // removed this future, and then no retry is scheduled.
         if (hbrInitTasks.get(hbrUuid) != populateImageMapFuture) {
            // Failed load task was reset, i.e. replaced in the map with different future
            LOGGER.warn("Failed load for Hbr {} was reset - will not retry.", hbrUuid, t);
            return Collections.emptyMap();
         }

         // If not reset, then allow a retry of the init by clearing the entry after the back-off.
         LOGGER.warn("Load for Hbr {} failed. Will do back-off for {} milliseconds.", hbrUuid, ENABLE_RETRY_TIMEOUT);
         // The two-argument remove clears the entry only if it still holds this future. For
         // example, after a failure at time 0, lookups within 30 s get the failed future at once;
         // the first lookup after that starts a new load.
         scheduler.schedule(() -> hbrInitTasks.remove(hbrUuid, populateImageMapFuture),
               ENABLE_RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
         return Collections.emptyMap();
      });

      CompletableFuture<Map<String, GroupImageEntity>> currentFuture;
      // The stages above are built before registration. If another load is already registered,
      // this taskFuture is never started or completed, so its compensation never runs and leaves
      // no side effect.
      if ((currentFuture = hbrInitTasks.putIfAbsent(hbrUuid, populateImageMapFuture)) != null) {
         LOGGER.debug("Another load task in progress for Hbr {}", hbrUuid);
         return currentFuture;
      }
      // Start the load only once the datastore info map has been initialized
      datastoreInfoMapInitialized.thenAccept(unused -> {
         // A future cancelled by onHbrServerUnregistered before initialization finished is
         // skipped, so no HBR call is made. Otherwise the full-load task (null group id) is handed
         // to the executor, and it completes taskFuture.
         if (populateImageMapFuture.isCancelled()) {
            return;
         }
         // thenAccept stage, will execute on the same thread as resolving the datastoreInfoMapInitialized future
         executor.execute(createRetrieveHbrGroupsActiveImagesTask(hbrUuid, null, taskFuture));
      });
      // Callers waiting on this future resume only after the loaded map has been merged into
      // groupImageMap.
      return populateImageMapFuture;
   }

   /**
    * A null timeout waits without limit. Interrupts, timeouts and task failures become HMS faults,
    * and the interrupt flag is restored. A CancellationException from a cancelled load is not
    * caught here and passes through unchanged.
    */
   private <T> T waitToLoad(Future<T> future, String groupMoId, UUID hbrUuid, Long waitTimeoutMills) throws Exception {
      try {
         return waitTimeoutMills == null ? future.get() : future.get(waitTimeoutMills, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         LOGGER.warn("Interrupted waiting for group image data from Hbr {} for group {}", hbrUuid, groupMoId);
         // Re-assert the interrupted status.
         Thread.currentThread().interrupt();
         throw FaultFactory.newHmsFault(e);
      } catch (TimeoutException e) {
         LOGGER.debug("Timed out waiting for group image data from Hbr {} for group {}", hbrUuid, groupMoId);
         throw FaultFactory.newHmsFault(e);
      } catch (ExecutionException e) {
         LOGGER.debug("Failed to get group image data for Hbr {} for group {}", hbrUuid, groupMoId, e.getCause());
         throw FaultFactory.unpackFault(e);
      }
   }

   /**
    * Bounded by WAIT_TIMEOUT (20000 ms). Any exception, including a cancellation, yields
    * defaultResult.
    */
   private <T> T waitToLoadNoThrow(Future<T> future, T defaultResult, String groupMoId,
         UUID hbrUuid) {
      try {
         return waitToLoad(future, groupMoId, hbrUuid, WAIT_TIMEOUT);
      } catch (Exception e) {
         // swallow the expected exception as either timeout due to busy task or already logged by waitToLoad
         return defaultResult;
      }
   }

   /**
    * Completing the future runs any stages already registered by
    * retryRetrieveHbrGroupsActiveImages on this listener's thread. Later events are no-ops because
    * a CompletableFuture completes only once.
    */
   @EventListener(DatastoreInfoMapInitializedEvent.class)
   public void onDatastoreInfoMapInitialized() {
      // TODO: Consider to have named events for HMS to get into ready state etc.
      datastoreInfoMapInitialized.complete(null);
   }

   /**
    * Registers connection monitors for every stored HBR server; loads start from their onConnect
    * callbacks or from lookups.
    */
   @Transactional(readOnly = true)
   @SuppressWarnings("unused")
   public void init() {
      for (HbrServerEntity hbrServerEntity : hbrServerRepository.list()) {
         addMonitor(hbrServerEntity.getUuid());
      }
   }

   /**
    * An HBR missing from the registry gets no monitor, so its connections never trigger a reload.
    */
   private void addMonitor(UUID hbrUuid) {
      HbrServer hbrServer = hmsServerRegistry.getHbrServer(hbrUuid);
      if (hbrServer == null) {
         LOGGER.error("No HBR {} found.", hbrUuid);
         return;
      }

      ConnectionMonitor hbrMonitor = new HbrMonitor(hbrUuid);
      hbrServer.addMonitor(hbrMonitor);
   }

   /**
    * A newly registered HBR is loaded on its first connect through the monitor.
    */
   @EventListener
   public void onHbrServerRegistered(HbrServerRegisteredAppEvent event) {
      // Start monitoring HBR server to trigger re-init on connect
      addMonitor(event.getHbrServerUuid());
   }

   /**
    * Callers that find this failed future return at once instead of waiting the full WAIT_TIMEOUT.
    * It stays in place until a connect callback removes it.
    */
   @EventListener
   public void onHbrServerUnregistered(HbrServerUnregisteredAppEvent event) {
      // Replace load future in order to reply immediately to HMS group image requests
      CompletableFuture<Map<String, GroupImageEntity>> unregistered = new CompletableFuture<>();
      unregistered.completeExceptionally(new HmsRuntimeException(
            "Hbr server with UUID " + event.getHbrServerUuid() + " has been unregistered."));
      Future<?> prev = hbrInitTasks.put(event.getHbrServerUuid(), unregistered);
      // cancel completes the previous CompletableFuture with a CancellationException. Waiters are
      // released, the start check in retryRetrieveHbrGroupsActiveImages skips a load not yet
      // started, and the identity check prevents a retry being scheduled.
      if (prev != null) {
         // Abort the load in progress.
         prev.cancel(false);
      }
   }

   /**
    * Waits for the group's pending full load first, so that its merge, which overwrites entries,
    * does not replace this value afterwards; this holds only if the load ends within WAIT_TIMEOUT.
    */
   public void put(String groupMoId, GroupImageEntity groupImage) {
      findByGroupMoId(groupMoId);
      groupImageMap.put(groupMoId, groupImage);
   }

   @Override
   public boolean removeByGroupMoId(String groupMoId) {
      // Waits on the pending load like put, so the entry it would add is present before removal;
      // returns true only if an entry existed.
      findByGroupMoId(groupMoId);
      if (groupImageMap.remove(groupMoId) != null) {
         return true;
      }
      return false;
   }

   /**
    *
    * Update the GroupImageEntity with vmImages from test failover result info.
    *
    * @param vmImageEntities test failover result info virtual machine images
    * @param groupImageEntity image of the @SecondaryGroupEntity
    */
   @Override
   public void updateVmImages(List<VirtualMachineImageEntity> vmImageEntities, GroupImageEntity groupImageEntity) {
      // Builds a new entity with the same fields and the new VM image list instead of changing the
      // argument. It is stored under the entity's own HMS group id, which put then waits on.
      GroupImageEntity groupImageEntityClone = new GroupImageEntity(groupImageEntity.getId(),
            groupImageEntity.isTestBubbleImage(),
            groupImageEntity.isSnapshotPITImages(),
            groupImageEntity.getTimestamp(),
            groupImageEntity.getGroupInstanceId(),
            vmImageEntities,
            groupImageEntity.getHbrServerUUID(),
            groupImageEntity.getHbrGroupImageMoId(),
            groupImageEntity.getHbrServerInstanceId(),
            groupImageEntity.getHmsGroupMoId());
      this.put(groupImageEntityClone.getHmsGroupMoId(), groupImageEntityClone);
   }

   /**
    * One per HBR server; only connect events act, by restarting the full load.
    */
   private class HbrMonitor implements ConnectionMonitor {
      final UUID hbrUuid;

      private HbrMonitor(UUID hbrUuid) {
         this.hbrUuid = hbrUuid;
      }

      @Override
      public void onDisconnect(String registrationID) {
         // NOP
      }

      @Override
      public void onConnect(String registrationID) {
         // An unfinished load is left in place. A finished entry is removed and a new load is
         // started here only when no entry existed or the previous load had already finished,
         // whether it succeeded, failed, was cancelled or is the unregistered marker.
         CompletableFuture<?> prevLoad = hbrInitTasks.get(hbrUuid);
         if (prevLoad != null && !prevLoad.isDone()) {
            LOGGER.warn("Previous unfinished load operation for HBR {}", hbrUuid);
            // Unless the load operation was on hold due to failure we should not override it.
            return;
         }
         if (prevLoad != null) {
            hbrInitTasks.remove(hbrUuid, prevLoad);
         }

         // Starts the load without waiting; its result reaches the map through the populate stage.
         retryRetrieveHbrGroupsActiveImages(hbrUuid);
      }

      @Override
      public void onCertificateChange(String registrationID) {
         // NOP
      }
   }

   /**
    * Base for HBR fetch tasks. run() checks preconditions and connects, and doGetHbrData must
    * complete resultFuture. Any throwable completes it exceptionally, which is how the retry logic
    * learns of failures.
    */
   protected abstract class GetHbrData<T> implements Runnable {
      private final UUID hbrUuid;
      private final CompletableFuture<T> resultFuture;

      protected GetHbrData(UUID hbrUuid, CompletableFuture<T> resultFuture) {
         this.hbrUuid = hbrUuid;
         this.resultFuture = resultFuture;
      }

      @Override
      public abstract String toString();

      @Override
      public void run() {
         try {
            // Guards against running before initialization when a task is executed directly; this
            // failure is not a RemoteException, so no back-off retry follows.
            if (!datastoreInfoMapInitialized.isDone()) {
               // Expect the datastoreInfoMapInitialized to be in success state, and if not,
               // we're retrying if another connection is made for the same Hbr
               throw new IllegalStateException("Datastore info map is not initialized");
            }

            HbrServer hbrServer = hmsServerRegistry.getHbrServer(hbrUuid);
            if (hbrServer == null) {
               throw new RuntimeException("Hbr server with UUID " + hbrUuid + " not found.");
            }
            // Assumes the admin view returned by the registry is an HbrServerView; otherwise the
            // cast throws and the task fails.
            HbrServerView view = (HbrServerView) hbrServer.getAdminView();
            try {
               view.ensureConnected();
            } catch (Exception exc) {
               // HMS failed to reconnect to HBR, so we wrap it as remote exception to notify
               // for retryable errors - HBR will reestablish the connection so we should retry.
               LOGGER.warn("Admin Hbr connection for UUID '{}' failed.", hbrUuid, exc);
               // Wrapping the connect failure as RemoteException marks it as retryable for the
               // back-off logic in retryRetrieveHbrGroupsActiveImages.
               throw new RemoteException(exc);
            }

            // Implementations must complete resultFuture; the single-group callers wait on it
            // without a timeout.
            doGetHbrData(hbrUuid, view, resultFuture);
            LOGGER.info("Completed task '{}' for Hbr {}", this, hbrUuid);
         } catch (Throwable t) {
            LOGGER.warn("'{}' for Hbr {} failed.", this, hbrUuid, t);
            // Has no effect if doGetHbrData already completed the future before throwing.
            resultFuture.completeExceptionally(t);
         }
      }

      /**
       * Receives a view on which ensureConnected has already succeeded.
       */
      abstract protected void doGetHbrData(UUID hbrUuid, HbrServerView view, CompletableFuture<T> resultFuture)
            throws Exception;
   }
}
