/*
 * Keeps an in-memory map from datastore MoID to its name, host mounts, URL and type, filled by a
 * property collector subscription on the local VC. The subscription starts on a background thread
 * once the HTTP service is up and is retried every 15 seconds until it succeeds. Each update is
 * folded into an immutable details snapshot; mount changes and first-time completion queue
 * per-datastore locked tasks that notify the host key service, the hbrsrvuw monitor and the event
 * log. Datastores that leave VC, or that the availability check run on each VC connect finds
 * missing, are dropped and reported as removed at most once per two minutes. Lookups answer from
 * the map and fall back to direct VC queries when a value is not cached.
 */
package com.vmware.hms.replication;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.HmsBeanDestroyed;
import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.event.DatastoreAddedEvent;
import com.vmware.hms.event.DatastoreRemovedEvent;
import com.vmware.hms.event.EventService;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.hbrsrvuw.HbrsrvuwMonitor;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.monitor.host.HostInventoryManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.events.DatastoreInfoMapInitializedEvent;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DatastoreInfoMapImpl implements DatastoreInfoMap,
                                             ApplicationListener<HttpServiceStartedEvent>,
                                             DisposableBean, ConnectionMonitor, ApplicationEventPublisherAware
{
   // retry delay in seconds
   private static final int RETRY_START_INTERVAL = 15;

   /**
    * Property paths requested from VC for each datastore; DatastoreDetails.applyUpdate switches on
    * the same strings, so a changed path has to change in both places.
    */
   public static final String DATASTORE_NAME_PROP_PATH  = "name";
   public static final String DATASTORE_HOST_MOUNTS_PROP_PATH = "host";
   public static final String DATASTORE_URL_PROP_PATH   = "info.url";
   public static final String DATASTORE_TYPE_PROP_PATH   = "summary.type";

   private static final Logger log = LoggerFactory.getLogger("hms.monitor.datastore");

   /**
    * Prefix of the per-datastore lock name; the mounts notification and the added event for one
    * datastore share this lock, so they run one at a time for that datastore.
    */
   private static final String DATASTORE_LOCK_PREFIX = "DatastoreInfoMapImpl-ds-";

   /**
    * Non-null exactly while a subscription exists; start and stop read and write it under the
    * object monitor, which makes repeated starts do nothing.
    */
   private String subscriptionToken = null;
   private AsyncUpdateHandler updateHandler;

   /**
    * Set by destroy after monitoring stops; once true, start throws HmsBeanDestroyed, which ends
    * the retry loop in onApplicationEvent.
    */
   private volatile boolean destroyed = false;
   /**
    * Flips to true on the first processed update of any kind, so the initialized event is
    * published only once.
    */
   private final AtomicBoolean initialized = new AtomicBoolean(false);
   /**
    * Registration id returned by addMonitor; kept so stop can unregister the connection callbacks.
    */
   private String connectionMonitorRegistration;
   private ApplicationEventPublisher applicationEventPublisher;

   @Autowired
   protected LocksManager lockManager;

   @Autowired
   private DiskRepository diskRepository;

   @Autowired
   private SecondaryVirtualMachineRepository vmRepository;

   /**
    * MoIDs reported as removed in the last two minutes; suppresses a second report when a leave
    * update and an availability check both see the same datastore gone.
    */
   private final Cache<String, Boolean> removedDatastoreCache =
      CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build();


   private final ServerRegistryHms serverRegistry;
   /**
    * Runs the first monitoring start attempt and each of its retries.
    */
   private final ScheduledExecutorService executor;

   @Autowired
   private EventService eventService;
   @Autowired
   private HostKeyService hostKeyService;
   @Autowired
   private HbrsrvuwMonitor hbrsrvuwMonitor;
   @Autowired
   private HostInventoryManager hostInventoryManager;

   /**
    * Cached details keyed by datastore MoID value; entries are replaced whole through compute or
    * removed, and only the cached datacenter and the added-event flag are ever written on an
    * existing instance.
    */
   private final ConcurrentHashMap<String, DatastoreDetails> dsDetails = new ConcurrentHashMap<>();

   public DatastoreInfoMapImpl(ServerRegistryHms serverRegistry,
                               ScheduledExecutorService executor) {
      this.serverRegistry = serverRegistry;
      this.executor = executor;
   }


   /**
    * Records the added event; runs from a locked async task queued by applyUpdate once a datastore
    * first has both a name and host mounts.
    */
   @Transactional
   void internalLogDatastoreAddedEvent(String dsRef, String dsUuid) {
      eventService.logEvent(new DatastoreAddedEvent(dsRef, dsUuid));
   }


   @Override
   public ManagedObjectNameAndReference[] getDatastoresByUuid(String uuid) {
      Set<ManagedObjectNameAndReference> result = new HashSet<>();

      for (Map.Entry<String, DatastoreDetails> dsDetailsPair : dsDetails.entrySet()) {
         DatastoreDetails details = dsDetailsPair.getValue();
         if (details != null) {
            try {
               String dsUuid = details.getUuid();
               if (dsUuid.equals(uuid)) {
                  result.add(new ManagedObjectNameAndReference(
                     details.getName(),
                     new MoRef(Datastore.class, dsDetailsPair.getKey())));
               }
            } catch (Exception e) {
               log.warn(String.format("Unable to get uuid for datastore '%s'", dsDetailsPair.getKey()), e);
            }
         }
      }

      return result.toArray(new ManagedObjectNameAndReference[0]);
   }

   @Override
   public ManagedObjectNameAndReference getDatastoreByUuidAndDatacenter(String uuid,
                                                                        ManagedObjectReference datacenterRef) {
      for (ManagedObjectNameAndReference datastoreNameAndRef : getDatastoresByUuid(uuid)) {
         ManagedObjectReference parentDcRef =
            getParentDatacenter(datastoreNameAndRef.getRef().getValue());
         if (parentDcRef.equals(datacenterRef)) {
            return datastoreNameAndRef;
         }
      }

      return null;
   }


   @Override
   public ManagedObjectReference lookupDatastore(String datastoreUuid,
                                  ManagedObjectReference datacenterRef)
      throws CannotDetermineDatastore {

      ManagedObjectNameAndReference dsNameRef = null;

      Exception lookupError = null;
      try {
         dsNameRef = getDatastoreByUuidAndDatacenter(datastoreUuid, datacenterRef);
      } catch (Exception ex) {
         lookupError = ex;
      }

      if (dsNameRef != null) {
         return dsNameRef.getRef();
      } else {
         String msg = new StringBuilder(
            "Can not determine datastore MOID for datastore with " +
            "UUID '").append(datastoreUuid)
            .append("' for datacenter '")
            .append(datacenterRef.getValue())
            .toString();

         if (lookupError != null) {
            log.error(msg, lookupError);
         } else {
            log.error(msg);
         }

         CannotDetermineDatastore fault = new CannotDetermineDatastore();
         fault.setDatastoreUuid(datastoreUuid);
         fault.setDatacenter(datacenterRef);
         fault.setMessage(msg);

         throw fault;
      }
   }

   @Override
   public ManagedObjectReference lookupDatastore(String datastoreUuid,
                                                 String vmxDatastoreMoId)
      throws CannotDetermineDatastore {

      ManagedObjectReference imageDatacenterRef = getParentDatacenter(vmxDatastoreMoId);
      return lookupDatastore(datastoreUuid, imageDatacenterRef);
   }


   @Override
   public ManagedObjectNameAndReference getDatastoreMoNameAndReference(String datastoreUUID) {

      ManagedObjectNameAndReference datastoreMoNameAndReference = null;
      ManagedObjectNameAndReference[] dsMoNameAndRefsInVC =
         getDatastoresByUuid(datastoreUUID);

      if ((dsMoNameAndRefsInVC != null) && (dsMoNameAndRefsInVC.length > 0)) {
         // we are interested in only one datastore per UUID
         datastoreMoNameAndReference = dsMoNameAndRefsInVC[0];
      }

      if (datastoreMoNameAndReference == null) {
         log.warn(new StringBuilder("Unable to find matching a datastore for datastore UUID '")
                     .append(datastoreUUID).toString());
      }

      return datastoreMoNameAndReference;
   }


   @Override
   public String getDatastoreUuid(String datastoreMoid) {
      String uuid = null;

      DatastoreDetails dsInfo = dsDetails.get(datastoreMoid);
      if (dsInfo != null) {
         try {
            uuid = dsInfo.getUuid();
         } catch (Exception e) {
            log.warn(new StringBuilder(
               "Can not obtain datastore UUID for datastore: ")
               .append(datastoreMoid).toString());
         }
      }

      if (uuid == null) {
         uuid = DatastoreHelper.getUuid(getLocalVcServerView(),
             new MoRef(Datastore.class, datastoreMoid));
      }

      return uuid;
   }


   @Override
   public ManagedObjectReference getParentDatacenter(String datastoreMoid) {
      ManagedObjectReference parentDatacenterRef = null;

      DatastoreDetails dsInfo = dsDetails.get(datastoreMoid);
      if (dsInfo != null) {
         parentDatacenterRef = dsInfo.getParentDatacenter();
      }

      if (parentDatacenterRef == null) {
         parentDatacenterRef =
            DatastoreHelper.getDatacenter(getLocalVcServerView(),
                                          datastoreMoid);
         if (dsInfo != null) {
            dsInfo.setParentDatacenter(parentDatacenterRef);
         }
      }

      return parentDatacenterRef;
   }


   @Override
   public String getParentDatacenterMoId(String datastoreMoid) {
      ManagedObjectReference parentDatacenterRef =
         getParentDatacenter(datastoreMoid);

      return parentDatacenterRef != null ? parentDatacenterRef.getValue() : null;
   }

   @Override
   public String getDatastoreType(String datastoreMoId) {
      String datastoreType = null;

      DatastoreDetails dsInfo = dsDetails.get(datastoreMoId);
      if (dsInfo != null) {
         datastoreType = dsInfo.getType();
      }

      if (datastoreType == null) {
         datastoreType  = DatastoreHelper.getType(getLocalVcServerView(), datastoreMoId);
      }

      return datastoreType;
   }

   @Override
   public String getDatastoreUrl(String datastoreMoId) {
      String datastoreUrl = null;
      DatastoreDetails dsInfo = dsDetails.get(datastoreMoId);
      if (dsInfo != null) {
         datastoreUrl = dsInfo.getUrl();
      }
      if (datastoreUrl == null) {
         datastoreUrl = DatastoreHelper.getDatastoreContext(getLocalVcServerView(), datastoreMoId).info.getUrl();
      }
      return datastoreUrl;
   }



   @Override
   public ManagedObjectReference[] getDatastoresByName(String datastoreName) {
      List<ManagedObjectReference> datastores = new ArrayList<>();
      for (Map.Entry<String, DatastoreDetails> entry : dsDetails.entrySet()) {
         DatastoreDetails details = entry.getValue();
         if ((details != null) && datastoreName.equals(details.getName())) {
            datastores.add(new MoRef(Datastore.class, entry.getKey()));
         }
      }
      return datastores.toArray(new ManagedObjectReference[0]);
   }


   @Override
   public ManagedObjectReference getDatastoreByNameAndDatacenter(String datastoreName,
                                                                 ManagedObjectReference dcRef)
      throws NotInitializedException {
      for (ManagedObjectReference datastoreRef : getDatastoresByName(datastoreName)) {
         ManagedObjectReference parentDcRef =
            ManagedEntityHelper.getDatacenter(getLocalVcServerView(), datastoreRef);
         if (parentDcRef.equals(dcRef)) {
            return datastoreRef;
         }
      }
      return null;
   }

   @Override
   public String getDatastoreName(ManagedObjectReference datastoreRef) {
      DatastoreDetails details = dsDetails.get(datastoreRef.getValue());
      if (details == null) {
         throw new ManagedObjectNotFound(datastoreRef);
      } else {
         return details.getName();
      }
   }

   @Override
   public MountInfo getMountInfo(ManagedObjectReference datastoreRef, ManagedObjectReference hostRef) {
      DatastoreDetails details = dsDetails.get(datastoreRef.getValue());
      if (details == null) {
         throw new ManagedObjectNotFound(datastoreRef);
      }

      Datastore.HostMount[] hostMounts = details.getHostMounts();
      if (hostMounts == null) {
         return null;
      }

      for (Datastore.HostMount hostMount : hostMounts) {
         if (hostMount.getKey().getValue().equals(hostRef.getValue())) {
            return hostMount.getMountInfo();
         }
      }

      return null;
   }


   @Override
   public Datastore.HostMount[] getMountInfosPerDatastore(String datastoreRef) {
      Datastore.HostMount[] result = null;

      DatastoreDetails details = dsDetails.get(datastoreRef);
      if (details != null) {
         result = details.getHostMounts();
      }
      
      if ((details == null) || (result == null)) {
         Datastore ds = (Datastore) getLocalVcServerView().createStub(
            Datastore.class, new MoRef(Datastore.class, datastoreRef));
         result = ds.getHost();
      }
      return result;
   }

   /**
    * Registers this bean for connection callbacks once, builds a filter from the root folder and
    * subscribes a handler that feeds each object update into handleUpdate; while a token exists,
    * further calls return at once.
    */
   private synchronized void startDatastoreMonitoring()
      throws NotInitializedException, ExecutionException {
      if (destroyed) {
         throw new HmsBeanDestroyed();
      }

      if (subscriptionToken == null) {
         VcServerView localVcServer = getLocalVcServerView();

         if (connectionMonitorRegistration == null) {
            connectionMonitorRegistration = localVcServer.addMonitor(this);
         }

         PropertyCollectorManager pcm = localVcServer.getPropertyCollectorManager();
         PropertyCollector.FilterSpec spec = createDatastoreMonitoringSpec(
            ((VcConnectionContext) localVcServer.getConnectionContext()).getSic().getRootFolder());

         // Exceptions are swallowed here so a faulty update only logs an error; the handler always
         // returns a completed future and the subscription keeps delivering.
         updateHandler = new AsyncUpdateHandler() {

            @Override
            public CompletableFuture<Void> handleObjectUpdate(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate,
                                           Object callbackObject) {
               try {
                  handleUpdate(objUpdate);
               } catch (Exception exc) {
                  log.error( "Error processing PC update {}", objUpdate, exc);
               }

               return CompletableFuture.completedFuture(null);
            }

            @Override
            public CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, Throwable fault, Object callbackObject) {
               log.error("Error in datastore monitor", fault);
               return CompletableFuture.completedFuture(null);
            }

         };

         // The token is stored only after subscribe returns; if it throws, the token stays null
         // and the next retry runs the whole setup again, keeping the connection monitor
         // registration already made.
         subscriptionToken = pcm.subscribe(spec, false, updateHandler, null);

         log.info("Property monitoring subscription created: "
                     + " for " + getClass().getCanonicalName() + " bean");
      }
   }

   /**
    * Unregisters the connection monitor and clears the handler; with a subscription it also
    * unsubscribes and clears the token, so a later start can subscribe again.
    */
   private synchronized void stopDatastoreMonitoring() throws NotInitializedException {
      if (updateHandler != null) {
         updateHandler = null;
      }

      if (connectionMonitorRegistration != null) {
         getLocalVcServerView().removeMonitor(connectionMonitorRegistration);
         connectionMonitorRegistration = null;
      }

      if (subscriptionToken != null) {
         VcServerView localVcServer = getLocalVcServerView();

         PropertyCollectorManager pcm = localVcServer.getPropertyCollectorManager();
         pcm.unsubscribe(subscriptionToken);

         log.info("Property monitoring subscription removed: " + subscriptionToken
                     + " for " + getClass().getCanonicalName() + " bean");
         subscriptionToken = null;
      }
   }


   /**
    * Every property collector update lands here: enter and modify are merged into the cache, while
    * leave removes the entry and reports it with the UUID the entry last had. Other kinds change
    * nothing.
    */
   private void handleUpdate(final PropertyCollector.ObjectUpdate update) {
      ManagedObjectReference dsRef = update.obj;

      log.trace("Object update: {},{}", dsRef.getValue(), update.kind);

      switch (update.kind) {
         case modify:
         case enter:
            updateDetails(update);
            break;

         case leave:
            final DatastoreDetails ds = dsDetails.remove(dsRef.getValue());
            reportRemovedDatastore(dsRef.getValue(), (ds == null ? null : ds.getUuid()));
            break;
      }

      // Publishes the initialized event after the first update has been handled, whatever its
      // kind; later updates skip this.
      if (initialized.compareAndSet(false, true)) {
         applicationEventPublisher.publishEvent(new DatastoreInfoMapInitializedEvent(this));
      }
   }


   private void updateDetails(final PropertyCollector.ObjectUpdate update) {

      PropertyCollector.Change[] changes = update.getChangeSet();
      if (changes == null) {
         return;
      }

      final ManagedObjectReference dsRef = update.getObj();
      dsDetails.compute(dsRef.getValue(), (key, prev) -> applyUpdate(prev, update));
   }


   /**
    * Builds the next snapshot from the previous one, or from an empty placeholder for a new key,
    * and queues follow-up tasks through the lock manager: a mounts notification when the host
    * mounts differ, and the added event the first time the entry holds both name and mounts.
    */
   private DatastoreDetails applyUpdate(final DatastoreDetails prevDetails,
                                       final PropertyCollector.ObjectUpdate update) {


      final String dsRef = update.getObj().getValue();

      final DatastoreDetails details;
      if (prevDetails == null) {
         details = new DatastoreDetails(update.getObj());
      } else {
         details = prevDetails;
      }

      final AtomicReference<Boolean> hostMountsChangedResult = new AtomicReference<>();
      final DatastoreDetails newDetails = details.applyUpdate(update, hostMountsChangedResult);

      // the result stays unset when the update changed nothing
      if (Boolean.TRUE.equals(hostMountsChangedResult.get())) {
         lockManager.asyncExecuteLocked(
                                new StringBuilder("DatastoreInfoMapImpl.DsMounts (")
                                   .append(dsRef).append(")").toString(),
                                DATASTORE_LOCK_PREFIX + dsRef,
                                () -> {  publishHostDatastoreMountsUpdate(newDetails.getUuid(), newDetails.getHostMounts()); });
      }

      // shouldLogEvent is true only once per entry, so the added event is queued once, and again
      // only if the datastore leaves and comes back as a new entry.
      if (newDetails.shouldLogEvent()) {
         lockManager.asyncExecuteLocked(
                       new StringBuilder("DatastoreInfoMapImpl.DsAdded (").append(dsRef).append(")").toString(),
                       DATASTORE_LOCK_PREFIX + dsRef,
                       () -> { internalLogDatastoreAddedEvent(dsRef, newDetails.getUuid()); });
      }

      return newDetails;
   }


   /**
    * Reduces the mounts to hosts with read-write access and passes them to both consumers; each
    * call is guarded on its own, so a key service failure still lets the hbrsrvuw monitor hear of
    * the change. hosts is null when the datastore has no mounts.
    */
   private void publishHostDatastoreMountsUpdate(String dsUuid, Datastore.HostMount[] hostMounts) {
      Set<String> hosts = extractHostsWithGoodMounts(hostMounts);
      try {
         updateHostDatastoreMountsInHostKeyService(dsUuid, hosts);
      } catch (Exception e) {
         log.error("updateHostDatastoreMountsInHostKeyService FAILURE", e);
      }

      try {
         hbrsrvuwMonitor.onHostDatastoreMountsUpdate(hosts, dsUuid);
      } catch (Exception e) {
         log.error("updateHostDatastoreMountsInHbrsrvuwMonitor FAILURE", e);
      }
   }

   /**
    * Keeps only hosts whose version VMCryptConfigurer reports as supported; a null set, or one
    * that ends up empty, sends nothing. Example: hosts {h1, h2} with only h2 supported notifies
    * the key service with {h2}.
    */
   private void updateHostDatastoreMountsInHostKeyService(String dsUuid, Set<String> hosts) {
      if (hosts != null) {
         hosts = hosts.stream()
            .filter(moId -> VMCryptConfigurer.isHostVmCryptSupported(
               hostInventoryManager.getHostVersion(new MoRef(HostSystem.class, moId))))
            .collect(Collectors.toSet());

         if (!hosts.isEmpty()) {
            hostKeyService.onHostDatastoreMountsUpdate(hosts, dsUuid);
         }
      }
   }


   /**
    * Returns null when there are no mounts at all, but an empty set when mounts exist and none is
    * read-write; both consumers receive that difference.
    */
   private Set<String> extractHostsWithGoodMounts(Datastore.HostMount[] hostMounts) {

      int size = (hostMounts == null ? 0 : hostMounts.length);
      if (size == 0) {
         return null;
      }

      Set<String> result = new HashSet<>();

      for (Datastore.HostMount hm : hostMounts) {
         if (EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(hm.getMountInfo())) {
            result.add(hm.getKey().getValue());
         }
      }

      return result;
   }


   /**
    * Builds a filter that walks from the root folder through folder children recursively and from
    * each datacenter into its datastore list, reporting only the four paths above for Datastore
    * objects. The selection spec named folderSpec refers back to folderSpec itself, which gives
    * the recursion into nested folders.
    */
   public static PropertyCollector.FilterSpec createDatastoreMonitoringSpec(
                                         ManagedObjectReference rootFolder) {
      String[] properties = {
         DATASTORE_NAME_PROP_PATH,
         DATASTORE_HOST_MOUNTS_PROP_PATH,
         DATASTORE_URL_PROP_PATH,
         DATASTORE_TYPE_PROP_PATH,
      };

      // Property Spec: spec for the monitored Datastore properties
      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(stringToType(MoRef.getVmodlTypeName(Datastore.class)));
      propSpec.setPathSet(properties);
      propSpec.setAll(false);

      // Select Spec: spec for traversing from root folder to Datastores
      PropertyCollector.SelectionSpec selectionSpec = new PropertyCollector.SelectionSpec();
      // This name must equal folderSpec's name so the reference resolves to that traversal.
      selectionSpec.setName("folderSpec");

      PropertyCollector.TraversalSpec datacenterSpec = new PropertyCollector.TraversalSpec();
      datacenterSpec.setPath("datastore");
      datacenterSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
      datacenterSpec.setSkip(false);

      PropertyCollector.TraversalSpec folderSpec = new PropertyCollector.TraversalSpec();
      folderSpec.setName("folderSpec");
      folderSpec.setPath("childEntity");
      folderSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      folderSpec.setSkip(false);
      folderSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{selectionSpec, datacenterSpec});

      // Object Spec: spec for traversing from root folder to Datastores
      PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[1];
      objSpec[0] = new PropertyCollector.ObjectSpec();
      objSpec[0].setObj(rootFolder);
      objSpec[0].setSkip(false);
      objSpec[0].setSelectSet(new PropertyCollector.SelectionSpec[]{folderSpec});

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[]{propSpec});
      filterSpec.setObjectSet(objSpec);

      return filterSpec;
   }

   /**
    * Converts a VMODL type name string into a TypeName through the global type map.
    */
   private static TypeName stringToType(final String objType) {
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(objType));
   }


   /**
    * Any failure getting the local VC admin view becomes a runtime fault, so callers never handle
    * a checked exception from it.
    */
   private VcServerView getLocalVcServerView() {
      try {
         final VcServer vc = serverRegistry.getLocalVcServer();
         return (VcServerView) vc.getAdminView();
      } catch (Exception e) {
         throw FaultFactory.convertToRuntimeFault(e);
      }
   }


   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      executor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               startDatastoreMonitoring();
            } catch (HmsBeanDestroyed ignore) {
               // we are going to exit
            } catch (Exception e) {
               // retry later
               log.error("Failed to start VC datastore monitoring", e);
               // this is the anonymous Runnable, not the bean, so the identical start attempt is
               // retried.
               executor.schedule(this, RETRY_START_INTERVAL, TimeUnit.SECONDS);
            }

         }
      });
   }

   /**
    * Checks which of the known datastores (those referenced by replicas and
    * those monitored in VC) are still available in VC, drops the details of
    * the missing ones and reports them as removed.
    */
   private synchronized void checkDatastoreAvailability() {

      // Replica datastores come first and keep the UUID stored with them; cached entries add only
      // MoIDs not already present, with a null UUID when the cached details can't yield one yet.
      Map<String, String> allKnownDatastores =
         new HashMap<>(getDistinctReplicaDatastores());

      for (Map.Entry<String, DatastoreDetails> pair : dsDetails.entrySet()) {
         String moId = pair.getKey();

         // skip datastores already known from the replicas
         if (allKnownDatastores.containsKey(moId)) {
            continue;
         }

         String uuid;
         try {
            uuid = pair.getValue().getUuid();
         } catch (Exception e) {
            uuid = null;
         }

         allKnownDatastores.put(moId, uuid);
      }

      // MoIDs are checked in batches of at most 500: a batch is sent when it fills or when the
      // last entry has been added. Example: 1201 known datastores give batches of 500, 500 and
      // 201.
      final List<ManagedObjectReference> batch = new ArrayList<>(500);
      final Set<String> availableDsMoids = new HashSet<>();
      int i = 0;

      for (Map.Entry<String, String> entry : allKnownDatastores.entrySet()) {
         String datastoreMoId = entry.getKey();
         ManagedObjectReference datastoreRef =  new MoRef(Datastore.class, datastoreMoId);
         batch.add(datastoreRef);
         i++;

         if (batch.size() != 500 && i < allKnownDatastores.size()) {
            continue;
         }

         // A failure in any batch returns before pruning, so nothing is dropped or reported on a
         // partial result.
         try {
            VcServerView view = getLocalVcServerView();
            VcConnectionContext ctx = (VcConnectionContext) getLocalVcServerView().getConnectionContext();
            Objects.requireNonNull(ctx, "VC connection context");

            PropertyCollector pc =
               (PropertyCollector) view.createStub(PropertyCollector.class, 
                  ctx.getSic().getPropertyCollector());
            
            // The spec asks for no properties, so a returned object only proves the datastore
            // still exists; its MoID is collected, and a null page adds nothing.
            PCUtils.retrievePCData(pc, createDsAvailabilityCheckSpec(batch), new PCUtils.PCDataProcessor<Void>() {
               @Override
               public boolean process(PropertyCollector.ObjectContent[] pcData) {
                  if (pcData == null) {
                     return true;
                  }
                  
                  for (PropertyCollector.ObjectContent oc : pcData) {
                     availableDsMoids.add(oc.obj.getValue());
                  }
                  return true;
               }
   
               @Override
               public Void complete() {
                  return null;
               }
            });
         } catch (Exception exc) {
            // log and exit; the check runs again on the next connect notification
            log.error("Unable to check datastore availability.", exc);
            return;
         }

         batch.clear();
      }

      // Cached details keep only datastores VC returned, and allKnownDatastores is cut down to the
      // missing ones. Example: known {a, b, c} with VC returning {a, c} drops b from the cache and
      // reports b as removed.
      dsDetails.keySet().retainAll(availableDsMoids);
      allKnownDatastores.keySet().removeAll(availableDsMoids);

      for (Map.Entry<String, String> pair : allKnownDatastores.entrySet()) {
         reportRemovedDatastore(pair.getKey(), pair.getValue());
      }
   }


   /**
    * One object spec per MoID with no traversal and an empty property list, so only existence is
    * checked.
    */
   private PropertyCollector.FilterSpec createDsAvailabilityCheckSpec(List<ManagedObjectReference> datastores) {

      // Property Spec: Datastore type without any properties
      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(stringToType(MoRef.getVmodlTypeName(Datastore.class)));
      propSpec.setAll(false);

      PropertyCollector.ObjectSpec[] objectSpecs = new PropertyCollector.ObjectSpec[datastores.size()];
      for (int i = 0; i < datastores.size(); i++) {
         objectSpecs[i] = new PropertyCollector.ObjectSpec(datastores.get(i), false, null);
      }


      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[]{propSpec});
      filterSpec.setObjectSet(objectSpecs);

      return filterSpec;
   }


   @Transactional(readOnly = true)
   Map<String, String> getDistinctReplicaDatastores() {
      Map<String, String> distinctReplicaDatastores = diskRepository.findDistinctReplicaDatastores();
      distinctReplicaDatastores.putAll(vmRepository.findDistinctReplicaDatastores());
      return distinctReplicaDatastores;
   }


   /**
    * Logs the removed event and, when a UUID is known, tells the host key service and the hbrsrvuw
    * monitor in separate guards, so one failing doesn't skip the other. A null UUID skips both and
    * logs a warning with a stack trace showing the caller.
    */
   private void reportRemovedDatastore(String datastoreMoid, final String dsUuid) {

      // report each datastore at most once until its cache entry expires
      if (removedDatastoreCache.asMap().putIfAbsent(datastoreMoid, Boolean.TRUE) != null) {
         return;
      }

      try {
         internalLogDatastoreRemovedEvent(datastoreMoid);

         if (dsUuid != null) {
            try {
               hostKeyService.onDatastoreRemoved(dsUuid);
            } catch (Exception e) {
               log.error("hostKeyService.onDatastoreRemoved({}) FAILURE", dsUuid, e);
            }
            try {
               hbrsrvuwMonitor.onDatastoreRemoved(dsUuid);
            } catch (Exception e) {
               log.error("hbrsrvuwMonitor.onDatastoreRemoved({}) FAILURE", dsUuid, e);
            }
         } else {
            log.warn(new StringBuilder(
                       "Unable to report onDatastoreRemoved for datastore[")
                       .append(datastoreMoid).append("]").toString(),
                       new Exception());
         }
      } catch (Exception e) {
         // the datastore can be reported again once its cache entry expires
         log.error("Unable to log datastore removed event", e);
      }
   }


   @Transactional
   void internalLogDatastoreRemovedEvent(String datastoreMoid) {
      DatastoreRemovedEvent event = new DatastoreRemovedEvent(datastoreMoid);
      eventService.logEvent(event);
   }


   @Override
   public void onConnect(String registrationID) {
      checkDatastoreAvailability();
   }

   @Override
   public void onDisconnect(String registrationID) {
      log.trace("VC view is disconnected.");
      // no action to perform. just log it.
   }

   @Override
   public void onCertificateChange(String registrationID) {
      // not used
   }


   @Override
   public synchronized void destroy() {
      stopDatastoreMonitoring();
      destroyed = true;
   }


   @Override
   public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
      this.applicationEventPublisher = applicationEventPublisher;
   }


   @Override
   public Set<String> getAllDatastoresMoIds() {
      return new HashSet<>(dsDetails.keySet());
   }


   /**
    * Null on one side only counts as a change, both null as none. Otherwise lengths must match and
    * every new mount must have an old mount with the same host key and equal mount info. Example:
    * old [h1 read-write], new [h1 read-only] is a change; the same mounts in another order are
    * not.
    */
   private static boolean areHostMountArraysChanged(
      Datastore.HostMount[] newHostMounts,
      Datastore.HostMount[] oldHostMounts) {

      if (newHostMounts == null && oldHostMounts != null) {
         return true;
      }

      if (newHostMounts != null && oldHostMounts == null) {
         return true;
      }

      if (newHostMounts == null) {
         return false;
      }

      if (newHostMounts.length != oldHostMounts.length) {
         return true;
      }

      for (Datastore.HostMount newHostMount : newHostMounts) {
         Datastore.HostMount oldHostMount = getHostMount(oldHostMounts, newHostMount.getKey());

         if (oldHostMount == null) {
            return true;
         }

         if (!areHostMountsEqual(newHostMount, oldHostMount)) {
            return true;
         }
      }

      return false;
   }

   /**
    * First mount whose host key equals key, or null; a linear scan, so the array comparison is
    * quadratic in the mount count.
    */
   private static Datastore.HostMount getHostMount(
      Datastore.HostMount[] hostMounts,
      ManagedObjectReference key) {
      return Arrays.stream(hostMounts)
         .filter(hostMount -> hostMount.getKey().equals(key))
         .findFirst()
         .orElse(null);
   }

   /**
    * Two nulls are equal, one null is not; otherwise the host keys must match and the mount infos
    * must be equal by areMountInfosEqual.
    */
   private static boolean areHostMountsEqual(
      Datastore.HostMount hostMount1,
      Datastore.HostMount hostMount2) {

      if (hostMount1 == null && hostMount2 != null) {
         return false;
      }

      if (hostMount1 != null && hostMount2 == null) {
         return false;
      }

      if (hostMount1 == null) {
         return true;
      }

      if (!hostMount1.getKey().equals(hostMount2.getKey())) {
         return false;
      }

      return areMountInfosEqual(hostMount1.getMountInfo(),
         hostMount2.getMountInfo());
   }

   /**
    * Compares access mode, accessibility, inaccessible reason, mounted flag and path with
    * null-safe equals; differences in any other MountInfo field don't count as a change.
    */
   private static boolean areMountInfosEqual(
      MountInfo mountInfo1,
      MountInfo mountInfo2) {

      if (mountInfo1 == null && mountInfo2 != null) {
         return false;
      }

      if (mountInfo1 != null && mountInfo2 == null) {
         return false;
      }

      if (mountInfo1 == null) {
         return true;
      }

      if (!(Objects.equals(mountInfo1.getAccessMode(),
         mountInfo2.getAccessMode())
         && Objects.equals(mountInfo1.getAccessible(),
         mountInfo2.getAccessible())
         && Objects.equals(mountInfo1.getInaccessibleReason(),
         mountInfo2.getInaccessibleReason())
         && Objects.equals(mountInfo1.getMounted(),
         mountInfo2.getMounted())
         && Objects.equals(mountInfo1.getPath(),
         mountInfo2.getPath()))) {
         return false;
      }

      return true;
   }


   @Override
   public Map<String, Set<String>> getHostToDatastoreUuidMap() {
      Map<String, Set<String>> result = new HashMap<>();

      for (Map.Entry<String, DatastoreDetails> entry : dsDetails.entrySet()) {
         String dsMoId = entry.getKey();
         try {
            String datastoreUuid = getDatastoreUuid(dsMoId);
            DatastoreDetails details = entry.getValue();
            for (Datastore.HostMount hostMount : details.getHostMounts()) {
               if (EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(hostMount.getMountInfo())) {
                  String hostId = hostMount.getKey().getValue();
                  Set<String> dsSet = new HashSet<>();
                  dsSet.add(datastoreUuid);
                  result.merge(hostId, dsSet, (oldDsSet, newDsSet) -> {
                     oldDsSet.addAll(newDsSet);
                     return oldDsSet;
                  });
               }
            }
         } catch (Throwable throwable) {
            log.error("Error while getting data for datastore '{}'.", dsMoId, throwable);
         }

      }

      return result;
   }


   /**
    * Snapshot of one datastore's monitored properties. The four property fields are final; an
    * update produces a new instance, while newDatastoreHandled and parentDatacenter are carried
    * over so the added event stays one-shot and the datacenter lookup isn't repeated.
    */
   private static class DatastoreDetails {
      private final ManagedObjectReference datastoreRef;
      private final String name;
      private final Datastore.HostMount[] hostMounts;
      private final String type;
      private final String url;
      private boolean newDatastoreHandled = false;
      /**
       * volatile because getParentDatacenter may fill it from any caller thread.
       */
      private volatile ManagedObjectReference parentDatacenter;


      public DatastoreDetails(
         ManagedObjectReference datastoreRef, final String name,
         final Datastore.HostMount[] hostMounts,
         final String type, final String url, final boolean newDatastoreHandled) {
         this.datastoreRef = datastoreRef;
         this.name = name;
         this.hostMounts = hostMounts;
         this.type = type;
         this.url = url;
         this.newDatastoreHandled = newDatastoreHandled;
      }


      /**
       * Placeholder for a datastore seen for the first time; every property stays unknown until
       * applyUpdate fills it.
       */
      DatastoreDetails(ManagedObjectReference datastoreRef) {
         this.datastoreRef = datastoreRef;
         this.name = null;
         this.hostMounts = null;
         this.parentDatacenter = null;
         this.type = null;
         this.url = null;
      }


      public String getName() {
         return name;
      }


      public Datastore.HostMount[] getHostMounts() {
         return hostMounts;
      }


      public ManagedObjectReference getParentDatacenter() {
         return parentDatacenter;
      }


      public void setParentDatacenter(ManagedObjectReference parentDatacenter) {
         this.parentDatacenter = parentDatacenter;
      }


      public String getType() {
         return type;
      }


      /**
       * Prefers the UUID in the first host mount's path; with no mounts it falls back to the URL
       * and logs a warning, and with neither it throws IllegalStateException, which callers catch.
       */
      public String getUuid() {
         if (hostMounts != null && hostMounts.length != 0) {
            return DatastoreHelper.extractUuidFromMountPath(hostMounts[0].getMountInfo().getPath());
         } else if (url != null) {
            String uuid = DatastoreHelper.extractUuidFromUrl(url);
            log.warn(new StringBuilder(
               "extracting datastore [").append(datastoreRef).append("] uuid from url [").append(url)
               .append("] : [").append(uuid).append("]").toString());
            return uuid;

         } else {
            throw new IllegalStateException("Not completed. hostMounts == null && url == null");
         }
      }

      /**
       * Returns true once, on the first call made while the entry holds both name and host mounts;
       * the flag then stays set and is copied into later snapshots.
       */
      public boolean shouldLogEvent() {
         if (newDatastoreHandled) {
            return false;
         } else {
            newDatastoreHandled  = isComplete();
            return newDatastoreHandled;
         }
      }


      /**
       * Type and URL are not needed for the entry to count as complete.
       */
      private boolean isComplete() {
         if (hostMounts != null && name != null) {
            return true;
         } else {
            return false;
         }
      }

      public String getUrl() { return url; }

      /**
       * Starts from this instance's values and overlays each change whose value has the expected
       * type; a change with any other value, such as null, leaves the field as it was. Host mounts
       * are replaced only when areHostMountArraysChanged reports a difference. With nothing
       * changed it returns this and leaves the result holder unset; otherwise it returns a new
       * instance and records whether the mounts changed.
       */
      private DatastoreDetails applyUpdate(
         final PropertyCollector.ObjectUpdate update,
         final AtomicReference<Boolean> hostMountsChangedResult) {

         String  name  = this.name;
         Datastore.HostMount[]  hostMounts  = this.hostMounts;
         String  type  = this.type;
         String  url   = this.url;

         boolean changed = false;
         boolean hostMountsChanged = false;

         for (PropertyCollector.Change change: update.getChangeSet() ) {
            log.trace("Datastore update received {}, {}, {}:",
               change.name, change.op, change.val);
            switch (change.name) {
               case DATASTORE_NAME_PROP_PATH:
                  if (change.val instanceof String) {
                     name    = (String)change.val;
                     changed = true;
                  }
                  break;

               case DATASTORE_HOST_MOUNTS_PROP_PATH:
                  if (change.val instanceof Datastore.HostMount[]) {
                     final Datastore.HostMount[] newHostMounts = (Datastore.HostMount[]) change.val;
                     log.trace(Arrays.toString(newHostMounts));

                     hostMountsChanged = areHostMountArraysChanged(newHostMounts, hostMounts);
                     changed = changed || hostMountsChanged;
                     if (hostMountsChanged) {
                        hostMounts = newHostMounts;
                     }

                  }
                  break;

               case DATASTORE_TYPE_PROP_PATH:
                  if (change.val instanceof String) {
                     type = (String)change.val;
                     changed = true;
                  }
                  break;
               case DATASTORE_URL_PROP_PATH:
                  if (change.val instanceof String) {
                     url = (String)change.val;
                     changed = true;
                  }
                  break;
            }
         }

         if (!changed) {
            return this;
         } else {
            final DatastoreDetails newDetails =
               new DatastoreDetails(datastoreRef, name, hostMounts, type, url, newDatastoreHandled);
            // Carries the cached datacenter over so a property update doesn't force another VC
            // lookup.
            newDetails.setParentDatacenter(getParentDatacenter());
            hostMountsChangedResult.set(hostMountsChanged);
            return newDetails;
         }
      }
   }
}
