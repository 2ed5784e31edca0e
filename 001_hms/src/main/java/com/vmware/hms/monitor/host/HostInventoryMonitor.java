/*
 * Watches the local VC inventory for host systems and their service systems and turns property
 * changes into calls on HostInventoryManager. The base monitoring bean receives the updates
 * described by prepareFilterSpec and hands each one to processObjectUpdate, which runs
 * processObjectUpdateLocked as a locked task on threadPool. DisallowedTagMonitor reports changes
 * to the disallowed host set through processDisallowedSetChanged, which uses the same lock name
 * and lockId. Updates for disallowed hosts are dropped. Newly allowed hosts are read with a
 * one-off property retrieval and fed back through the same update path as synthetic enter updates.
 */
package com.vmware.hms.monitor.host;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.host.disallowed.DisallowedTagMonitor;
import com.vmware.hms.monitor.impl.AbstractMonitoringBean;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.hms.util.pcm.PCUtils.PCDataProcessor;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate.Kind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shares state between two kinds of locked task, object updates and disallowed-set changes. Both
 * submit their work through locksManager.asyncExecuteLocked with the name "HostInventoryMonitor"
 * and this instance's lockId, so the plain HashSet and maps below are only touched from inside
 * those tasks.
 */
public class HostInventoryMonitor extends AbstractMonitoringBean
      implements DisallowedTagChangeListener {

   private static final Logger log = LoggerFactory.getLogger("hms.monitor.host");

   private static final String CONNECTION_STATE_PROPERTY_PATH = "runtime.connectionState";

   private static final String MAINTENANCE_MODE_PROPERTY_PATH = "runtime.inMaintenanceMode";

   private static final String NETCONFIG_PROPERTY_PATH = "config.virtualNicManagerInfo.netConfig";

   private static final String HOST_CERTIFICATE_PROPERTY_PATH = "config.certificate";

   private static final String HOST_PRODUCT_VERSION = "config.product.version";

   private static final String HOST_PRODUCT_LICENSE_NAME = "config.product.licenseProductName";

   private static final String MOBILITY_AGENT_LICENCE_PRODUCT_NAME = "VMware Mobility Agent";

   private static final String SSL_THUMBPRINT_DATA_PROPERTY_PATH = "config.sslThumbprintData";

   private static final String PROP_HOSTSYSTEM__PARENT = "parent";

   private static final String PROP_HOSTSYSTEM__CONFIG_MANAGER = "configManager";

   private static final String HOST_SYSTEM_TYPE = MoRef.getVmodlTypeName(HostSystem.class);

   private static final String SERVICE_SYSTEM_TYPE = MoRef.getVmodlTypeName(ServiceSystem.class);

   /**
    * Receives every host-level outcome: added, removed, disallowed, parent, maintenance mode,
    * service state and thumbprint changes.
    */
   private final HostInventoryManager hostInventoryManager;

   @Resource(name = "threadPool")
   private ExecutorService threadPool;

   @Resource(name = "scheduledThreadPool")
   protected ScheduledExecutorService scheduledThreadPool;

   @Autowired
   private LocksManager locksManager;

   @Autowired
   private TagGateway tagGateway;

   /**
    * Created in init and stopped in destroy, so destroy must not run before init.
    */
   private volatile DisallowedTagMonitor tagMonitor;

   /**
    * Host ids currently treated as disallowed. The set is replaced as a whole and never edited in
    * place, so readers always see one complete set. It is first loaded from hostInventoryManager
    * in init and later swapped in processDisallowedSetChangedLocked.
    */
   private volatile Set<String> knownDisallowed;

   /**
    * Hosts this monitor has already tagged as disallowed, because of their license product name,
    * before that tag shows up in knownDisallowed. An entry is dropped once knownDisallowed
    * contains it.
    */
   private final Set<String> pendingDisallowed = new HashSet<>();

   /**
    * Maps a service-system id to the id of the host that owns it. The mapping is filled from the
    * host's configManager property and is needed because serviceInfo updates arrive keyed by the
    * service system, not by the host.
    */
   final BiMap<String, String> serviceSystem2hostSystemMap = HashBiMap.create();

   /**
    * Holds serviceInfo changes that arrived before the owning host's configManager was seen. They
    * are keyed by service-system id and replayed once the mapping exists.
    */
   final Map<String, PropertyCollector.Change[]> serviceSystem2UnprocessedChangesMap = new HashMap<>();

   public static final String HBRSRVUW_SERVICE_NAME = "hbrsrv";

   /**
    * Random for each instance. It is passed together with the shared lock name on every locked
    * call made by this bean.
    */
   private final String lockId = UUID.randomUUID().toString();

   public HostInventoryMonitor(final ServerRegistryHms serverRegistry,
         final HostInventoryManager hostInventoryManager) {
      super(serverRegistry);
      this.hostInventoryManager = hostInventoryManager;
   }

   /**
    * Loads the persisted disallowed set before the tag monitor starts, so the first
    * processDisallowedSetChanged callback is compared against real data rather than null.
    */
   @Override
   public void init() {
      knownDisallowed = hostInventoryManager.getDisallowedHosts();
      tagMonitor = new DisallowedTagMonitor(getServerRegistry(), tagGateway, this, scheduledThreadPool,
            log);
      tagMonitor.init();
   }

   @Override
   public void destroy() throws Exception {
      super.destroy();
      tagMonitor.stop();
   }

   @Override
   protected ServerView<? extends ConnectionContext> getServerView()
         throws InterruptedException, ExecutionException {
      return getServerRegistry().getLocalVcServer().getAdminView();
   }

   /**
    * Builds the inventory-wide filter. It starts at the root folder, goes recursively through
    * folders to each datacenter's hostFolder, then through nested host folders to compute
    * resources, their hosts, and each host's service system. Only HostSystem and ServiceSystem
    * properties are requested.
    */
   @Override
   protected PropertyCollector.FilterSpec prepareFilterSpec() throws Exception {

      final VcServerView localVcServer = (VcServerView) getServerView();

      // These host properties must stay the same as the list in createSpecForHosts, because newly
      // allowed hosts are processed as if their values had come from this filter.
      final String[] properties = { CONNECTION_STATE_PROPERTY_PATH, NETCONFIG_PROPERTY_PATH,
            HOST_CERTIFICATE_PROPERTY_PATH, SSL_THUMBPRINT_DATA_PROPERTY_PATH, HOST_PRODUCT_VERSION,
            PROP_HOSTSYSTEM__PARENT, PROP_HOSTSYSTEM__CONFIG_MANAGER, MAINTENANCE_MODE_PROPERTY_PATH,
            HOST_PRODUCT_LICENSE_NAME };
      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(stringToType(MoRef.getVmodlTypeName(HostSystem.class)));
      propSpec.setPathSet(properties);
      propSpec.setAll(false);

      PropertyCollector.PropertySpec serviceSystemPropSpec = new PropertyCollector.PropertySpec();
      serviceSystemPropSpec.setType(stringToType(MoRef.getVmodlTypeName(ServiceSystem.class)));
      serviceSystemPropSpec.setPathSet(new String[] { "serviceInfo" });
      serviceSystemPropSpec.setAll(false);

      // Adds each host's service system to the walk, so its serviceInfo is reported as a separate
      // object update.
      PropertyCollector.TraversalSpec serviceSystemSelectionSpec = new PropertyCollector.TraversalSpec();
      serviceSystemSelectionSpec.setName("configManager.serviceSystem");
      serviceSystemSelectionSpec.setPath("configManager.serviceSystem");
      serviceSystemSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(HostSystem.class)));
      serviceSystemSelectionSpec.setSkip(false);

      PropertyCollector.TraversalSpec computeResourceSelectionSpec = new PropertyCollector.TraversalSpec();
      computeResourceSelectionSpec.setPath("host");
      computeResourceSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(ComputeResource.class)));
      computeResourceSelectionSpec.setSkip(false);
      computeResourceSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            serviceSystemSelectionSpec });

      // References hostSelectionSpec by its name "hostFolderSpec", which lets host folders nested
      // inside host folders be walked recursively.
      PropertyCollector.SelectionSpec hostFolderRecursiveSelectionSpec = new PropertyCollector.SelectionSpec();
      hostFolderRecursiveSelectionSpec.setName("hostFolderSpec");

      PropertyCollector.TraversalSpec hostSelectionSpec = new PropertyCollector.TraversalSpec();
      hostSelectionSpec.setName("hostFolderSpec");
      hostSelectionSpec.setPath("childEntity");
      hostSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      hostSelectionSpec.setSkip(false);
      hostSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            hostFolderRecursiveSelectionSpec, computeResourceSelectionSpec });

      PropertyCollector.TraversalSpec datacenterSelectionSpec = new PropertyCollector.TraversalSpec();
      datacenterSelectionSpec.setPath("hostFolder");
      datacenterSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
      // The root folder, plain folders and datacenters are skipped, so they only serve as
      // waypoints and produce no object updates of their own.
      datacenterSelectionSpec.setSkip(true);
      datacenterSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { hostSelectionSpec });

      // Recursion through ordinary folders uses the name "folderSpec", which matches folderSpec
      // below.
      PropertyCollector.SelectionSpec folderRecursiveSelectionSpec = new PropertyCollector.SelectionSpec();
      folderRecursiveSelectionSpec.setName("folderSpec");

      PropertyCollector.TraversalSpec folderSpec = new PropertyCollector.TraversalSpec();
      folderSpec.setName("folderSpec");
      folderSpec.setPath("childEntity");
      folderSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      folderSpec.setSkip(true);
      folderSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { folderRecursiveSelectionSpec,
            datacenterSelectionSpec });

      PropertyCollector.ObjectSpec[] objSpec = { new PropertyCollector.ObjectSpec() };
      objSpec[0].setObj(localVcServer.getConnectionContext().getSic().getRootFolder());
      objSpec[0].setSkip(true);
      objSpec[0].setSelectSet(new PropertyCollector.SelectionSpec[] { folderSpec });

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      // Asks the collector to report objects that could not be read, instead of dropping them
      // without notice.
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propSpec, serviceSystemPropSpec });
      filterSpec.setObjectSet(objSpec);

      return filterSpec;
   }

   /**
    * Builds a filter for only the given host ids, with the same host and serviceInfo properties as
    * prepareFilterSpec. Each host gets its own ObjectSpec that also traverses to its service
    * system. An empty argument list is rejected, so callers must check for emptiness first, as
    * processHostsAllowed does.
    */
   private FilterSpec createSpecForHosts(String... hostIds) {

      if (hostIds.length == 0) {
         throw new IllegalArgumentException("hostRefs is empty");
      }

      final String[] properties = { CONNECTION_STATE_PROPERTY_PATH, NETCONFIG_PROPERTY_PATH,
            HOST_CERTIFICATE_PROPERTY_PATH, SSL_THUMBPRINT_DATA_PROPERTY_PATH, HOST_PRODUCT_VERSION,
            PROP_HOSTSYSTEM__PARENT, PROP_HOSTSYSTEM__CONFIG_MANAGER, MAINTENANCE_MODE_PROPERTY_PATH,
            HOST_PRODUCT_LICENSE_NAME };
      PropertyCollector.PropertySpec hostPropSpec = new PropertyCollector.PropertySpec();
      hostPropSpec.setType(stringToType(MoRef.getVmodlTypeName(HostSystem.class)));
      hostPropSpec.setPathSet(properties);
      hostPropSpec.setAll(false);

      PropertyCollector.PropertySpec serviceSystemPropSpec = new PropertyCollector.PropertySpec();
      serviceSystemPropSpec.setType(stringToType(MoRef.getVmodlTypeName(ServiceSystem.class)));
      serviceSystemPropSpec.setPathSet(new String[] { "serviceInfo" });
      serviceSystemPropSpec.setAll(false);

      PropertyCollector.TraversalSpec serviceSystemSelectionSpec = new PropertyCollector.TraversalSpec();
      serviceSystemSelectionSpec.setName("configManager.serviceSystem");
      serviceSystemSelectionSpec.setPath("configManager.serviceSystem");
      serviceSystemSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(HostSystem.class)));
      serviceSystemSelectionSpec.setSkip(false);

      // The host objects themselves are not marked skip here, so their own properties are returned
      // along with their service systems' properties.
      PropertyCollector.ObjectSpec[] objSpecs = Arrays.stream(hostIds).map(hostId -> {
         PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec();
         objSpec.setObj(new MoRef(HostSystem.class, hostId));
         objSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { serviceSystemSelectionSpec });
         return objSpec;
      }).toArray(PropertyCollector.ObjectSpec[]::new);

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { hostPropSpec, serviceSystemPropSpec });
      filterSpec.setObjectSet(objSpecs);

      return filterSpec;
   }

   @Override
   protected boolean partialUpdatesRequired() {
      return false;
   }

   /**
    * Decides whether a modify update needs host processing. A netConfig change always gives
    * YES_AND_REQUEST_REENABLE. A change to connected, an assigned certificate byte array, or an
    * assigned product version gives YES, but only while the result is still NO. For example,
    * changes [connectionState=connected, netConfig] return YES_AND_REQUEST_REENABLE. A null change
    * set returns NO.
    */
   private NeedToProcessHostUpdate calcNeedToProcessModifyUpdate(final ManagedObjectReference hostRef,
         final Change[] changes) {

      if (changes == null) {
         return NeedToProcessHostUpdate.NO;
      }

      NeedToProcessHostUpdate scheduleHostProcessing = NeedToProcessHostUpdate.NO;

      // netConfig is checked in its own first pass, so the stronger result is fixed before the
      // second loop and can never be lowered to YES.
      for (PropertyCollector.Change change : changes) {
         if (NETCONFIG_PROPERTY_PATH.equals(change.getName())) {
            log.info("Update for netConfig of host " + hostRef + ".");
            scheduleHostProcessing = NeedToProcessHostUpdate.YES_AND_REQUEST_REENABLE;
         }
      }

      for (PropertyCollector.Change change : changes) {
         final boolean connected = CONNECTION_STATE_PROPERTY_PATH.equals(change.getName()) &&
               PropertyCollector.Change.Op.assign.equals(change.getOp()) &&
               HostSystem.ConnectionState.connected.equals(change.getVal());
         if (connected) {
            log.info("Host " + hostRef + " connected/reconnected.");
         }

         final boolean sslThumbprintModified = HOST_CERTIFICATE_PROPERTY_PATH.equals(change.getName()) &&
               PropertyCollector.Change.Op.assign.equals(change.getOp()) &&
               change.getVal() instanceof byte[];
         if (sslThumbprintModified) {
            log.info("Host " + hostRef + " changed SSL thumbprint.");
         }

         final boolean hostVersionChanged = HOST_PRODUCT_VERSION.equals(change.getName()) &&
               PropertyCollector.Change.Op.assign.equals(change.getOp());

         // Only a NO result is raised, which keeps a YES_AND_REQUEST_REENABLE set by the netConfig
         // pass.
         if ((connected || sslThumbprintModified || hostVersionChanged) &&
               NeedToProcessHostUpdate.NO.equals(scheduleHostProcessing)) {
            scheduleHostProcessing = NeedToProcessHostUpdate.YES;
         }
      }

      return scheduleHostProcessing;
   }

   /**
    * Passes each new sslThumbprintData array to hostInventoryManager for a scheduled update.
    * Indirect removals and values that are not SslThumbprintInfo arrays are ignored, and a null
    * change set does nothing.
    */
   private void processSslThumbprintDataChanges(final ManagedObjectReference hostRef, final Change[] changes,
         final VcServerView vcAdminView) {

      if (changes == null) {
         return;
      }

      for (PropertyCollector.Change change : changes) {
         if (SSL_THUMBPRINT_DATA_PROPERTY_PATH.equals(change.getName()) &&
               !PropertyCollector.Change.Op.indirectRemove.equals(change.getOp()) &&
               change.getVal() instanceof SslThumbprintInfo[]) {
            log.info("SSL thumbprint info changed for host " + hostRef + ".");
            SslThumbprintInfo[] changedValue = (SslThumbprintInfo[]) change.getVal();
            hostInventoryManager.scheduleHostThumbprintDataUpdate(hostRef, changedValue, vcAdminView);
         }
      }
   }

   /**
    * Entry point for DisallowedTagMonitor. It queues the diff work under the same lock as object
    * updates, so it never runs at the same time as processObjectUpdateLocked.
    */
   @Override
   public CompletableFuture<Void> processDisallowedSetChanged(Set<String> disallowedHostIds) {
      return locksManager.asyncExecuteLocked("HostInventoryMonitor", lockId, () -> {
         processDisallowedSetChangedLocked(disallowedHostIds);
         return null;
      }, threadPool);
   }

   private void processDisallowedSetChangedLocked(Set<String> currentDisallowed) throws Exception {
      super.init();

      // Two set differences against the previous set. For example, if known is {h1,h2} and current
      // is {h2,h3}, then newDisallowed is {h3} and newAllowed is {h1}.
      Set<String> newDisallowed = new HashSet<>(currentDisallowed);
      newDisallowed.removeAll(knownDisallowed);

      Set<String> newAllowed = new HashSet<>(knownDisallowed);
      newAllowed.removeAll(currentDisallowed);

      log.info("All disallowed: '{}'\nNew disallowed: '{}'\nNew allowed: '{}'", currentDisallowed,
            newDisallowed, newAllowed);

      VcServerView vcAdminView = getServerRegistry().getLocalVcAdminView();

      // Newly disallowed hosts keep their service-system mapping (removed=false). Later
      // serviceInfo changes then resolve to a host id and are discarded by the disallowed check,
      // instead of being buffered.
      for (String removedId : newDisallowed) {
         processHostRemovedOrDisallowed(new MoRef(HostSystem.class, removedId), vcAdminView, false);
      }

      // knownDisallowed must be switched before processHostsAllowed. Otherwise the synthetic
      // updates for the newly allowed hosts would still be disregarded as disallowed. If that step
      // throws, the previous set is restored and the exception is passed on.
      Set<String> prevBackup = knownDisallowed;
      knownDisallowed = currentDisallowed;
      try {
         processHostsAllowed(newAllowed, vcAdminView);
      } catch (Exception exc) {
         log.warn("Unable to processed new allowed set {}", newAllowed, exc);
         knownDisallowed = prevBackup;
         throw exc;
      }

      // Pending hosts whose tag is now confirmed in the known set are no longer tracked
      // separately.
      pendingDisallowed.removeIf(host -> knownDisallowed.contains(host));
   }

   /**
    * Drops buffered serviceInfo changes for the host's service system and informs
    * hostInventoryManager. When removed is true, the service-system mapping is also deleted
    * through the BiMap's inverse view, which writes through to serviceSystem2hostSystemMap. When
    * removed is false, the mapping is kept.
    */
   private void processHostRemovedOrDisallowed(ManagedObjectReference disallowedHostRef,
         VcServerView adminView, boolean removed) {
      Map<String, String> inverse = serviceSystem2hostSystemMap.inverse();
      String serviceSystemId = removed ? inverse.remove(disallowedHostRef.getValue())
            : inverse.get(disallowedHostRef.getValue());
      if (serviceSystemId != null) {
         serviceSystem2UnprocessedChangesMap.remove(serviceSystemId);
      }

      if (removed) {
         hostInventoryManager.handleHostRemoved(disallowedHostRef, adminView);
      } else {
         hostInventoryManager.handleHostDisallowed(disallowedHostRef, adminView);
      }
   }

   /**
    * Reads the current properties of newly allowed hosts, replays them as enter updates, and
    * treats hosts that VC no longer returns as removed. An empty set returns before any remote
    * call, because createSpecForHosts rejects an empty list.
    */
   private void processHostsAllowed(Set<String> allowed, VcServerView adminView) throws InvalidProperty {
      if (allowed.isEmpty()) {
         return;
      }

      ManagedObjectReference pcRef = adminView.getConnectionContext().getSic().getPropertyCollector();
      PropertyCollector pc = adminView.createStub(PropertyCollector.class, pcRef);

      // Groups retrieved contents by object. A host and its service system therefore end up under
      // separate keys, and each key becomes one synthetic update.
      PCDataProcessor<Map<ManagedObjectReference, List<ObjectContent>>> processor = new PCDataProcessor<Map<ManagedObjectReference, List<ObjectContent>>>() {
         final Map<ManagedObjectReference, List<ObjectContent>> result = new HashMap<>();

         @Override
         public boolean process(ObjectContent[] pcData) {
            for (ObjectContent oc : pcData) {
               result.computeIfAbsent(oc.getObj(), key -> new ArrayList<>()).add(oc);
            }
            return true;
         }

         @Override
         public Map<ManagedObjectReference, List<ObjectContent>> complete() {
            return result;
         }
      };

      Map<ManagedObjectReference, List<ObjectContent>> pcResult = PCUtils.retrievePCData(pc,
            createSpecForHosts(allowed.toArray(new String[0])), processor);

      // Map iteration order is arbitrary, so a service system can be processed before its host.
      // processServiceSystemUpdate handles that by buffering until the host's configManager value
      // arrives.
      final String token = getSubscriptionToken();
      pcResult.values().stream().map(this::convert)
            .forEach(objectUpdate -> processObjectUpdateLocked(token, objectUpdate));

      // Hosts that were requested but returned no HostSystem content are gone from VC. For
      // example, allowed {h1,h2} with results for host h1 and one service system treats h2 as
      // removed.
      Set<String> removedFromVc = new HashSet<>(allowed);
      Set<String> availableHosts = pcResult.keySet().stream()
            .filter(ref -> HOST_SYSTEM_TYPE.equals(ref.getType()))
            .map(ManagedObjectReference::getValue).collect(Collectors.toSet());

      removedFromVc.removeAll(availableHosts);
      for (String removed : removedFromVc) {
         processHostRemovedOrDisallowed(new MoRef(HostSystem.class, removed), adminView, true);
      }
   }

   /**
    * Merges all contents for one object into a single enter update. Every returned property
    * becomes an assign change, and missing properties are carried over. An empty or null list
    * throws, but the grouping in processHostsAllowed never produces one.
    */
   private ObjectUpdate convert(List<ObjectContent> objContents) {
      if (objContents == null || objContents.isEmpty()) {
         throw new IllegalArgumentException("objContents is null or empty.");
      }

      ObjectUpdate result = new ObjectUpdate();
      result.setKind(PropertyCollector.ObjectUpdate.Kind.enter);

      List<Change> changes = new ArrayList<>();
      List<MissingProperty> missingProps = new ArrayList<>();

      // Every entry was grouped under the same object, so overwriting obj on each pass leaves the
      // same value.
      for (ObjectContent oc : objContents) {
         result.setObj(oc.getObj());
         if (oc.getMissingSet() != null) {
            missingProps.addAll(Arrays.asList(oc.getMissingSet()));
         }

         DynamicProperty[] ocProps = oc.getPropSet();
         for (int i = 0; ocProps != null && i < ocProps.length; i++) {
            Change ch = new Change();
            ch.setName(ocProps[i].getName());
            ch.setOp(PropertyCollector.Change.Op.assign);
            ch.setVal(ocProps[i].getVal());
            changes.add(ch);
         }
      }

      result.setMissingSet(missingProps.toArray(new MissingProperty[0]));
      result.setChangeSet(changes.toArray(new PropertyCollector.Change[0]));

      return result;
   }

   /**
    * Called for each update from the subscription. The work runs asynchronously under the shared
    * lock, and the returned future completes when that task does.
    */
   @Override
   protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken,
         ObjectUpdate objUpdate, Object callbackObject) {
      return locksManager.asyncExecuteLocked("HostInventoryMonitor", lockId, () -> {
         processObjectUpdateLocked(subscriptionToken, objUpdate);
      }, threadPool);
   }

   /**
    * First collects the license name, parent, configManager and maintenance mode values from the
    * change set. Service-system objects are routed to processServiceSystemUpdate, and any other
    * non-host type is ignored. Host updates then go through disallowed handling, parent and
    * maintenance updates, kind-based scheduling and thumbprint data. If the VC admin view cannot
    * be obtained, the update is logged and dropped.
    */
   protected void processObjectUpdateLocked(final String subscriptionToken,
         final ObjectUpdate objUpdate) {
      VcServerView vcAdminView;
      try {
         vcAdminView = getServerRegistry().getLocalVcAdminView();
      } catch (Exception e) {
         log.error("Can not get VC admin view. Object update ignored: {}.", objUpdate, e);
         return;
      }

      ManagedObjectReference objRef = objUpdate.getObj();
      log.trace("Object update: {}, {}", objRef.getValue(), objUpdate.getKind());

      final Change[] changes = objUpdate.getChangeSet();
      Object hostProductLicenseName = null;
      Object hostParentUpdate = null;
      Object hostSystemConfigManagerUpdate = null;
      Boolean maintenanceMode = null;

      // The values are collected for both object types, but only host updates use them, because
      // service-system updates return right below.
      if (changes != null) {
         for (PropertyCollector.Change change : changes) {
            log.trace("{} Change: name={}, op={}, val={}, kind={}", objRef.getValue(), change.getName(),
                  change.getOp(), change.getVal(), objUpdate.getKind());

            if (HOST_PRODUCT_LICENSE_NAME.equals(change.getName())) {
               hostProductLicenseName = change.getVal();
            } else if (PROP_HOSTSYSTEM__PARENT.equals(change.getName())) {
               hostParentUpdate = change.getVal();
            } else if (PROP_HOSTSYSTEM__CONFIG_MANAGER.equals(change.getName())) {
               hostSystemConfigManagerUpdate = change.getVal();
            } else if (MAINTENANCE_MODE_PROPERTY_PATH.equals(change.getName())) {
               maintenanceMode = (Boolean) change.getVal();
            }
         }
      }

      // Service-system updates carry only serviceInfo, so they are handled apart from host logic.
      if (SERVICE_SYSTEM_TYPE.equals(objRef.getType())) {
         processServiceSystemUpdate(objRef.getValue(), changes, objUpdate.getKind(), vcAdminView);
         return;
      }

      if (!HOST_SYSTEM_TYPE.equals(objRef.getType())) {
         return;
      }

      ManagedObjectReference hostRef = objRef;

      // Updates for hosts with the disallowed tag are disregarded. A host is known as disallowed
      // either from the disallowed id set or by reporting MOBILITY_AGENT_LICENCE_PRODUCT_NAME as its
      // license product name. In the latter case the disallowed tag is added to the host and the host
      // is kept in the pending disallowed set to avoid redundant tagging.

      if (hostProductLicenseName != null && hostProductLicenseName.equals(MOBILITY_AGENT_LICENCE_PRODUCT_NAME) &&
            !knownDisallowed.contains(hostRef.getValue()) && pendingDisallowed.add(hostRef.getValue())) {
         hostInventoryManager.handleHostDisallowed(hostRef, vcAdminView);
         tagGateway.addDisallowedTagToHost(hostRef);
      }

      // The configManager value is processed before the disallowed check. The service-system
      // mapping is therefore recorded even for disallowed hosts, which lets their later
      // serviceInfo changes be found and discarded.
      if (hostSystemConfigManagerUpdate != null) {
         processHostSystemConfigManagerUpdate(hostRef, hostSystemConfigManagerUpdate,
               objUpdate.getKind(), vcAdminView);
      }

      // From here on, a disallowed or pending host's update stops, including enter and leave
      // kinds.
      if (knownDisallowed.contains(hostRef.getValue()) || pendingDisallowed.contains(hostRef.getValue())) {
         log.info("Disregarding '{}' update for disallowed host '{}'.", objUpdate.getKind(), hostRef);
         return;
      } else {
         if (hostParentUpdate != null) {
            hostInventoryManager.handleHostParentUpdate(hostRef, hostParentUpdate, vcAdminView);
         }

         if (maintenanceMode != null) {
            log.info("{} maintenanceMode change: {}", hostRef.getValue(), maintenanceMode);
            try {
               hostInventoryManager.handleHostMaintenanceModeUpdate(hostRef, maintenanceMode, vcAdminView);
            } catch (Exception exc) {
               log.error("hbrsrvuwMonitor.onHostMaintenanceModeUpdate FAILURE", exc);
            }
         }
      }

      // A failure in any step below is logged with the subscription token and does not propagate
      // out of the locked task.
      try {
         NeedToProcessHostUpdate scheduleHostProcessing = NeedToProcessHostUpdate.NO;

         switch (objUpdate.getKind()) {
            case modify:
               scheduleHostProcessing = calcNeedToProcessModifyUpdate(hostRef, changes);
               break;
            case enter:
               // An added host, or a synthetic update from processHostsAllowed, always requests
               // full processing with the reenable flag.
               scheduleHostProcessing = NeedToProcessHostUpdate.YES_AND_REQUEST_REENABLE;
               log.info("Scheduling host '{}' added event processing.", hostRef);
               break;
            case leave:
               log.info("Scheduling host '{}' removed event processing.", hostRef);
               // A removed host returns right after handleHostRemoved, so no thumbprint processing
               // happens for it.
               hostInventoryManager.handleHostRemoved(hostRef, vcAdminView);
               return;
            default:
               break;
         }

         // The enum becomes a boolean for scheduleHostProcessing: true only for
         // YES_AND_REQUEST_REENABLE. A scheduling failure is caught here, so thumbprint changes
         // are still processed.
         if (!NeedToProcessHostUpdate.NO.equals(scheduleHostProcessing)) {
            try {
               hostInventoryManager.scheduleHostProcessing(hostRef,
                     NeedToProcessHostUpdate.YES_AND_REQUEST_REENABLE.equals(scheduleHostProcessing),
                     vcAdminView);
            } catch (Exception e) {
               log.error("Failed to schedule processing of host {}.", hostRef.getValue(), e);
            }
         }

         processSslThumbprintDataChanges(hostRef, changes, vcAdminView);
      } catch (Exception exc) {
         log.error("Failed to process object update {} for subscription {}", objUpdate,
               subscriptionToken, exc);
      }
   }

   /**
    * On enter or modify, links the host's service system to the host and replays any serviceInfo
    * changes buffered for it. A null service system or any other kind does nothing. The cast
    * assumes the configManager property holds a ConfigManager.
    */
   private void processHostSystemConfigManagerUpdate(final ManagedObjectReference hostRef,
         final Object configManagerUpdate, final Kind kind, final VcServerView adminView) {

      ConfigManager cfgManager = (ConfigManager) configManagerUpdate;

      ManagedObjectReference serviceSystem = cfgManager.getServiceSystem();
      if (serviceSystem == null)
         return;

      switch (kind) {
         case modify:
         case enter:
            // Guava's BiMap.put throws IllegalArgumentException when the host id is already mapped
            // from a different service-system id.
            serviceSystem2hostSystemMap.put(serviceSystem.getValue(), hostRef.getValue());
            PropertyCollector.Change[] changes = serviceSystem2UnprocessedChangesMap
                  .remove(serviceSystem.getValue());
            if (changes == null)
               break;

            // The buffered changes are dropped rather than replayed when the host is disallowed or
            // pending, because the buffer entry was already removed above.
            if (knownDisallowed.contains(hostRef.getValue())
                  || pendingDisallowed.contains(hostRef.getValue())) {
               log.info("Discarding service system update for disallowed host {} : {}", hostRef,
                     Arrays.toString(changes));
               return;
            }

            processServiceSystemUpdate(serviceSystem.getValue(), changes, kind, adminView);
            break;
         default:
            break;
      }
   }

   /**
    * Finds the hbrsrv service in each serviceInfo value and reports whether it is running for the
    * owning host. A leave update deletes the mapping and any buffer for the service system. Empty
    * changes are ignored. A failure from hostInventoryManager is logged for each change and the
    * loop continues.
    */
   private void processServiceSystemUpdate(final String serviceSystemId, final Change[] changes,
         final Kind kind, final VcServerView adminView) {

      if (kind == Kind.leave) {
         serviceSystem2hostSystemMap.remove(serviceSystemId);
         serviceSystem2UnprocessedChangesMap.remove(serviceSystemId);
         return;
      }

      if (changes == null || changes.length == 0)
         return;

      String hostId = serviceSystem2hostSystemMap.get(serviceSystemId);
      if (hostId == null) { // host system configManager update not received yet
         log.debug("postpone ServiceInfo changes processing of {}", serviceSystemId);
         // Replaces any earlier buffer for this id. serviceInfo is the only property requested for
         // service systems, so the newest array supersedes older ones.
         serviceSystem2UnprocessedChangesMap.put(serviceSystemId, changes);
         return;
      }

      // Disallowed hosts already have a mapping, because the configManager value is recorded
      // before the disallowed check, so their changes are dropped here rather than buffered.
      if (knownDisallowed.contains(hostId) || pendingDisallowed.contains(hostId)) {
         log.info("Discarding service system update for disallowed host id {} : {}", hostId,
               Arrays.toString(changes));
         return;
      }

      for (final PropertyCollector.Change change : changes) {
         if (change.getVal() instanceof ServiceInfo) {

            final ServiceInfo serviceInfo = (ServiceInfo) change.getVal();
            // A host without the hbrsrv service is skipped for this change, with no state report.
            final Service service = VcGateway.getService(serviceInfo, HBRSRVUW_SERVICE_NAME);
            if (service == null) {
               log.debug("'{}' service is not installed on host '{}'.", HBRSRVUW_SERVICE_NAME, hostId);
               continue;
            }

            boolean running = VcGateway.isServiceRunning(service);
            log.debug("hbrsrvuw at {}: running:{}", hostId, running);
            try {
               hostInventoryManager.handleHbrsrvuwServiceRuntimeStateChange(new MoRef(HostSystem.class, hostId),
                     running, adminView);
            } catch (Exception exc) {
               log.error("hbrsrvuwMonitor.onHbrsrvuwServiceRuntimeStateChange FAILURE", exc);
            }

         }
      }
   }

   /**
    * Runs the base handling first, then reconciles hosts removed from VC once the HTTP service has
    * started.
    */
   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      super.onApplicationEvent(event);
      synchronizeRemovedHosts();
   }

   /**
    * Failures are only logged, so startup event handling is never interrupted by this
    * reconciliation.
    */
   private void synchronizeRemovedHosts() {
      try {
         log.debug("Synchronizing removed hosts with VC inventory...");
         VcServer vcServer = getServerRegistry().getLocalVcServer();
         VcServerView vcServerView = (VcServerView) vcServer.getAdminView();
         hostInventoryManager.synchronizeRemovedHosts(vcServerView);
         log.debug("Synchronizing removed hosts with VC inventory finished.");
      } catch (Exception e) {
         log.error("Cannot synchronize VRMS host inventory with VC inventory", e);
      }
   }

   /**
    * Result of update analysis. NO skips scheduling, YES schedules host processing, and
    * YES_AND_REQUEST_REENABLE schedules it with the reenable request set.
    */
   private enum NeedToProcessHostUpdate {
      NO,
      YES,
      YES_AND_REQUEST_REENABLE
   }
}
