/*
 * Watches replication groups on an HBR server and turns property changes into HMS group callbacks
 * and DRM info updates. startMonitoring reads the group's database entity, builds a
 * property-collector filter that reaches from the HBR group to its VMs and then to their disks,
 * and subscribes with a PCUpdatesHandler. It passes a GroupReference as the callback object. The
 * handler sends each object update by its VMODL type: group and error updates go through the lock
 * manager, keyed by group moid, on the injected executor, while VM and disk updates run inline.
 * Subscriptions are tracked in groupToSubscription under subscriptionLock until stopMonitoring
 * removes them.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.sdrs.entities.DrmInfoProvider;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.BaseGroup;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.GroupInstanceData;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public class ReplicationMonitor {
   /**
    * VMODL type names that PCUpdatesHandler compares with an update's object type to choose the
    * group, VM or disk path.
    */
   private static final String GROUP_TYPE_NAME = MoRef.getVmodlTypeName(ReplicationGroup.class);
   private static final String VM_TYPE_NAME = MoRef.getVmodlTypeName(VirtualMachine.class);
   private static final String DISK_TYPE_NAME = MoRef.getVmodlTypeName(Disk.class);
   /**
    * Same text as the literal prefix that getDiskId checks for and strips.
    */
   private static final String DISK_MOID_PREFIX = "Hbr.Replica.Disk.";
   private static final Logger logger = LoggerFactory.getLogger("hms.replication.monitor");
   /**
    * The handlers and createFilterSpec match on string literals with the same text as these
    * constants, so renaming a property means changing both places.
    */
   private static final String STATE_PROPERTY_NAME = "state";
   private static final String CURRENT_RPO_VIOLATION_PROPERTY_NAME = "currentRpoViolation";
   private static final String LATEST_INSTANCE_PROPERTY_NAME = "latestInstance";
   private static final String LAST_GROUP_ERROR_PROPERTY_NAME = "lastGroupError";
   private static final String VM_SPACE_REQUIREMENTS_PROPERTY_NAME = "drmInfo.spaceRequirement";
   private static final String VM_DATASTORES_FOR_SINGLE_HOST_MOVE_PROPERTY_NAME =
         "drmInfo.datastoresForSingleHostMove";
   private static final String DISK_IDENT_PROPERTY_NAME = "diskIdent.id";
   private static final String DISK_SPACE_REQUIREMENTS_PROPERTY_NAME = "drmInfo.spaceRequirement";
   private static final String DISK_MOVEABLE_PROPERTY_NAME = "drmInfo.moveable";
   private static final String DISK_DATASTORES_FOR_SINGLE_HOST_MOVE_PROPERTY_NAME =
         "drmInfo.datastoresForSingleHostMove";
   /**
    * Stands in when a currentRpoViolation change carries no value; handleGroupChange writes the
    * same -1 as a literal.
    */
   private static final int CURRENT_RPO_VIOLATION_PROPERTY_DEFAULT_VALUE = -1;
   private final ServerRegistryHms serverRegistry;
   /**
    * Guards groupToSubscription, a plain HashMap, so that the duplicate check, subscribe and put
    * in startMonitoring happen as one step against a concurrent start or stop.
    */
   private final Object subscriptionLock = new Object();
   /**
    * Counted once per object or error update that reaches a handler, including calls through the
    * test entry point; an atomic lets concurrent callbacks increment it without the lock.
    */
   private final AtomicInteger updatesProcessed = new AtomicInteger(0);

   @Autowired
   private DrmInfoProvider drmInfoProvider;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private LocksManager lockManager;

   /**
    * Runs the locked group-update and error-update tasks; VM and disk updates do not use it.
    */
   @Autowired
   @Qualifier("propertyCollectorManagerUpdateHandlerThreadPool")
   private Executor pcmUpdateHandlerExecutor;

   /**
    * Keyed by HMS group moid; each value holds the subscription token and the property collector
    * manager that issued it.
    */
   private final Map<String, ReplicationMonitor.SubscriptionInfo> groupToSubscription =
         new HashMap<>();

   /**
    * Takes the disk id from a disk moid by stripping the fixed prefix, e.g. "Hbr.Replica.Disk.abc"
    * gives "abc". A null ref, a ref of another type, a blank moid, or a moid that is only the
    * prefix or lacks it fails validation with a runtime exception. The disk handlers catch that
    * exception and log it.
    */
   static String getDiskId(ManagedObjectReference diskRef) {
      Validate.notNull(diskRef, "diskRef", new Object[0]);
      Validate.isTrue(DISK_TYPE_NAME.equals(diskRef.getType()), "Not a disk ref " + diskRef, new Object[0]);
      String moId = Validate.notBlank(diskRef.getValue(), "Disk moId is empty", new Object[0]);
      // The strict length check means at least one character must follow the prefix, so the result
      // is never empty.
      boolean expectedFormat = moId.length() > "Hbr.Replica.Disk.".length() &&
            moId.startsWith("Hbr.Replica.Disk.");
      Validate.isTrue(expectedFormat, "Unexpected disk moId format: " + moId, new Object[0]);
      return diskRef.getValue().substring("Hbr.Replica.Disk.".length());
   }

   public ReplicationMonitor(ServerRegistryHms serverRegistry) {
      this.serverRegistry = serverRegistry;
   }

   /**
    * Reads the entity and touches its source site so the lazy relation is loaded before the entity
    * leaves the read-only transaction.
    */
   @Transactional(readOnly = true)
   private SecondaryGroupEntity findSecondaryGroupEntityTx(String id) {
      SecondaryGroupEntity groupEntity =
            this.secondaryGroupRepository.find(id);

      // Load the source site while the transaction is still open
      try {
         // When the repository returns null this throws, the catch absorbs it, and null is
         // returned; startMonitoring checks for that null.
         groupEntity.getSourceSite().getUuid();
      } catch (Exception e) {
      }

      return groupEntity;
   }

   /**
    * Subscribes to property changes for one HMS group. It throws if the group is unknown or
    * already monitored. A group with no HBR server group id is skipped without error and gets no
    * subscription entry, so a later stopMonitoring only logs.
    */
   public void startMonitoring(String groupMoid) throws HmsException {
      SecondaryGroupEntity groupEntity = this.findSecondaryGroupEntityTx(groupMoid);
      if (groupEntity == null) {
         String message = "Group object with id " + groupMoid + " not found in HMS inventory";
         throw new HmsException(message);
      } else if (groupEntity.getHbrServerGroupId() == null) {
         return;
      } else {
         // Server lookup, filter building and the callback object are all prepared outside the
         // lock, which then covers only map access and the subscribe call.
         HbrServerView hbrSrvView = (HbrServerView)this.serverRegistry.
               getHbrServer(groupEntity.getHbrServer().getUuid()).getAdminView();
         PropertyCollectorManager pcm = ((PropertyCollectibleView)hbrSrvView).getPropertyCollectorManager();
         PropertyCollector.FilterSpec filterSpec =
               createFilterSpec(new MoRef(ReplicationGroup.class, groupEntity.getHbrServerGroupId()));
         // Handed to the subscription as the callback object; each handler method casts it back to
         // find the group moid and remote site uuid.
         GroupReference secondaryGroupReference = new GroupReference(groupMoid,
               groupEntity.getSourceSite().getUuid());
         synchronized(this.subscriptionLock) {
            if (this.groupToSubscription.containsKey(groupMoid)) {
               String message = "Subscription for group " + groupMoid + " already exists";
               throw new HmsException(message);
            }

            // Each subscription gets its own handler instance; the handler keeps no state besides
            // the outer monitor's counter.
            AsyncUpdateHandler handler = new ReplicationMonitor.PCUpdatesHandler();
            String subscriptionToken = pcm.subscribe(filterSpec, false, handler, secondaryGroupReference);
            this.groupToSubscription.put(groupMoid, new ReplicationMonitor.SubscriptionInfo(subscriptionToken, pcm));
         }

         logger.info("Monitoring for group " + groupMoid + " is started");
      }
   }

   /**
    * Removes the entry first and then unsubscribes from the same manager that issued the token,
    * then drops the DRM info for the group. An unknown moid is logged and ignored, so repeated
    * stops are harmless.
    */
   public void stopMonitoring(String groupMoid) throws HmsException {
      synchronized(this.subscriptionLock) {
         ReplicationMonitor.SubscriptionInfo subscription =
               this.groupToSubscription.remove(groupMoid);
         if (subscription == null) {
            String message = "Subscription for group " + groupMoid + " not found in HMS inventory";
            logger.info(message);
            return;
         } else {
            subscription.pcm.unsubscribe(subscription.token);
            this.drmInfoProvider.removeDrmInfoByHmsGroup(groupMoid);
         }
      }

      logger.info("Monitoring for group " + groupMoid + " is stopped");
   }

   /**
    * Sums the received-update counters of the distinct property collector managers behind current
    * subscriptions. Groups on the same HBR server share a manager, so counting each manager once
    * avoids counting its updates twice. For example, three groups on two servers add two counters,
    * not three.
    */
   public int getUpdatesReceived() {
      int updatesReceived = 0;
      synchronized(this.subscriptionLock) {
         Set<PropertyCollectorManager> pcmSet = new HashSet<>();
         Iterator<ReplicationMonitor.SubscriptionInfo> iterator = this.groupToSubscription.values().iterator();

         while(iterator.hasNext()) {
            ReplicationMonitor.SubscriptionInfo subscriptionInfo = iterator.next();
            if (!pcmSet.contains(subscriptionInfo.pcm)) {
               pcmSet.add(subscriptionInfo.pcm);
               updatesReceived += subscriptionInfo.pcm.getStats().numberOfUpdatesReceived;
            }
         }

         return updatesReceived;
      }
   }

   /**
    * Runs an update through a new handler directly, with no subscription involved; the callback
    * object must be a GroupReference, as in a real subscription.
    */
   public CompletableFuture<Void> nastyHackForTestingPurposesOnly(final String subscriptionToken,
         final PropertyCollector.ObjectUpdate update, final Object callbackObject) {
      ReplicationMonitor.PCUpdatesHandler handler = new ReplicationMonitor.PCUpdatesHandler();
      return handler.handleObjectUpdate(subscriptionToken, update, callbackObject);
   }

   public int getUpdatesProcessed() {
      return this.updatesProcessed.get();
   }

   /**
    * Converts one group property change into the matching SecondaryGroupImpl callback. Unknown
    * property names are only logged. A cast that fails on an unexpected value type throws
    * ClassCastException, which processGroupUpdate catches and logs for that change.
    */
   private void handleGroupChange(SecondaryGroupImpl<?, ?> group, PropertyCollector.Change change) {
      String operation = change.getOp().toString();
      String propertyName = change.getName();
      String value = change.val != null ? change.val.toString() : null;
      logger.debug("A change for group property is received. Group MOID: " + group._getRef().getValue() +
            "; Property: " + propertyName + "; Operation: " + operation + "; Value: " + value);
      if (propertyName.equals("state")) {
         // Property values arrive as their string form, so the state is parsed back into the HBR
         // enum before being mapped to the HMS enum.
         BaseGroup.ReplicationState hbrGroupState = safeStringToHbrGroupState(value);
         Group.CommonInfo.ReplicationState hmsGroupState = hbrToHmsReplicationState(hbrGroupState);
         group.onGroupStateChanged(hmsGroupState);
      } else if (propertyName.equals("currentRpoViolation")) {
         Integer currentRpoViolation = (Integer)change.val;
         // An absent value, for example after the property is removed, is reported as -1 rather
         // than passing null to the group.
         if (currentRpoViolation == null) {
            currentRpoViolation = -1;
         }

         group.onCurrentRpoViolationChanged(currentRpoViolation);
      } else if (propertyName.equals("latestInstance")) {
         GroupInstanceData latestInstance = (GroupInstanceData)change.val;
         group.onLatestInstanceChanged(latestInstance);
      } else if (propertyName.equals("lastGroupError")) {
         Exception error = (Exception)change.getVal();
         group.onLastGroupErrorChanged(error);
      } else {
         logger.warn("A change for an unexpected group property was received. " +
               "Property name: " + propertyName + ", Group MOID: " + group._getRef().getValue());
      }
   }

   /**
    * Maps each HBR replication state to the HMS state with the same name. A constant with no case
    * here reaches the default branch and throws IllegalArgumentException; the caller's catch turns
    * that into a logged failure for that change only.
    */
   private static Group.CommonInfo.ReplicationState hbrToHmsReplicationState(BaseGroup.ReplicationState hbrGroupState) {
      Group.CommonInfo.ReplicationState hmsState = Group.CommonInfo.ReplicationState.unknown;
      switch(hbrGroupState) {
      case passive:
         hmsState = Group.CommonInfo.ReplicationState.passive;
         break;
      case opened:
         hmsState = Group.CommonInfo.ReplicationState.opened;
         break;
      case fullsync:
         hmsState = Group.CommonInfo.ReplicationState.fullsync;
         break;
      case lwd:
         hmsState = Group.CommonInfo.ReplicationState.lwd;
         break;
      case prune:
         hmsState = Group.CommonInfo.ReplicationState.prune;
         break;
      case diskresize:
         hmsState = Group.CommonInfo.ReplicationState.diskresize;
         break;
      case unknown:
         hmsState = Group.CommonInfo.ReplicationState.unknown;
         break;
      default:
         throw new IllegalArgumentException(
               "HbrServer.Group.state: " + hbrGroupState.toString());
      }

      return hmsState;
   }

   /**
    * A name that matches no enum constant maps to unknown, so a state the server adds later lowers
    * the group to unknown instead of failing the update.
    */
   private static BaseGroup.ReplicationState safeStringToHbrGroupState(String state) {
      BaseGroup.ReplicationState hbrGroupState = null;

      try {
         hbrGroupState = Enum.valueOf(BaseGroup.ReplicationState.class, state);
      } catch (IllegalArgumentException e) {
         hbrGroupState = BaseGroup.ReplicationState.unknown;
      }

      return hbrGroupState;
   }

   /**
    * Sends VM DRM changes to the DRM info provider, keyed by HBR VM moid and HMS group moid; a
    * null value is passed on as null.
    */
   private void handleVMChange(SecondaryGroupImpl<?, ?> group, PropertyCollector.Change change,
         ManagedObjectReference hbrVmMoRef) {
      String operation = change.getOp().toString();
      String propertyName = change.getName();
      if (propertyName.equals("drmInfo.spaceRequirement")) {
         // The value is parsed from its string form, so a non-numeric value throws
         // NumberFormatException, which processVmUpdate logs.
         Long value = change.val != null ? Long.parseLong(change.val.toString()) : null;
         logger.debug("A change for hbr vm property is received. " + "Group MOID: " +
               group._getRef().getValue() + "; VM MOID: " + hbrVmMoRef.getValue() +
               "; Property: " + propertyName + "; Operation: " + operation +
               "; Value: " + value);
         this.drmInfoProvider.updateVmSpaceRequirements(hbrVmMoRef.getValue(),
               group._getRef().getValue(), value);
      } else if (propertyName.equals("drmInfo.datastoresForSingleHostMove")) {
         String[] value = change.val != null ? (String[])change.val : null;
         logger.debug("A change for hbr vm property is received. " +
               "Group MOID: " + group._getRef().getValue() +
               "; VM MOID: " + hbrVmMoRef.getValue() +
               "; Property: " + propertyName + "; Operation: " + operation +
               "; Value: " + Arrays.toString(value));
         this.drmInfoProvider.updateVmDatastoresForSingleHostMove(hbrVmMoRef.getValue(),
               group._getRef().getValue(), value);
      } else {
         logger.warn("A change for an unexpected vm property was received. " +
               "Property name: " + propertyName + ", VM MOID: " + hbrVmMoRef.getValue());
      }
   }

   /**
    * Handles disk properties in the same way as handleVMChange, but the provider calls also take
    * the full disk ref and the id derived from its moid. getDiskId validation errors therefore
    * fail only the change being handled.
    */
   private void handleDiskChange(SecondaryGroupImpl<?, ?> group, PropertyCollector.Change change,
         ManagedObjectReference hbrDiskMoRef) {
      String operation = change.getOp().toString();
      String propertyName = change.getName();
      if (propertyName.equals("diskIdent.id")) {
         String value = change.val != null ? (String)change.val : null;
         logger.debug("A change for disk property is received. " +
               "Group MOID: " + group._getRef().getValue() + "; Disk MOID: " +
               hbrDiskMoRef.getValue() + "; Property: " + propertyName +
               "; Operation: " + operation + "; Value: " + value);
         // The moid-derived id and the reported diskIdent.id are expected to match; a mismatch is
         // logged and nothing else is changed, so the derived id stays the one used for DRM
         // updates.
         String diskId = getDiskId(hbrDiskMoRef);
         if (!diskId.equals(value)) {
            logger.error("Derived disk id != diskIdent.id. Disk {}, Group {}, RDID {}", new Object[]{
                  hbrDiskMoRef, group._getRef(), value});
         }
      } else if (propertyName.equals("drmInfo.spaceRequirement")) {
         Long value = change.val != null ? Long.parseLong(change.val.toString()) : null;
         logger.debug("A change for disk property is received. " + "Group MOID: " +
               group._getRef().getValue() + "; Disk MOID: " + hbrDiskMoRef.getValue() +
               "; Property: " + propertyName + "; Operation: " + operation +
               "; Value: " + value);
         this.drmInfoProvider.updateDiskSpaceRequirements(hbrDiskMoRef,
               getDiskId(hbrDiskMoRef), group._getRef().getValue(), value);
      } else if (propertyName.equals("drmInfo.moveable")) {
         Boolean value = (Boolean)change.val;
         logger.debug("A change for disk property is received. " + "Group MOID: " +
               group._getRef().getValue() + "; Disk MOID: " + hbrDiskMoRef.getValue() +
               "; Property: " + propertyName + "; Operation: " + operation +
               "; Value: " + value);
         this.drmInfoProvider.updateDiskMovable(hbrDiskMoRef, getDiskId(hbrDiskMoRef),
               group._getRef().getValue(), value);
      } else if (propertyName.equals("drmInfo.datastoresForSingleHostMove")) {
         String[] value = change.val != null ? (String[])change.val : null;
         logger.debug("A change for disk property is received. " +
               "Group MOID: " + group._getRef().getValue() +
               "; Disk MOID: " + hbrDiskMoRef.getValue() +
               "; Property: " + propertyName + "; Operation: " + operation +
               "; Value: " + Arrays.toString(value));
         this.drmInfoProvider.updateDiskDatastoresForSingleHostMove(hbrDiskMoRef,
               getDiskId(hbrDiskMoRef), group._getRef().getValue(), value);
      } else {
         logger.warn("A change for an unexpected disk property was received. " +
               "Property name: " + propertyName + ", Disk MOID: " +
               hbrDiskMoRef.getValue());
      }
   }

   /**
    * Builds a filter rooted at the HBR group: the group itself is reported (skip false),
    * vmTraversalSpec walks its "vms", and the nested diskTraversalSpec walks each VM's "disks".
    * Each of the three object types has its own property list, and setAll(false) restricts updates
    * to those paths.
    */
   private static PropertyCollector.FilterSpec createFilterSpec(ManagedObjectReference hbrGroupRef) {
      String[] groupProperties = new String[]{"state", "currentRpoViolation", "latestInstance",
            "lastGroupError"};
      String[] vmProperties = new String[]{"drmInfo.spaceRequirement",
            "drmInfo.datastoresForSingleHostMove"};
      String[] diskProperties = new String[]{"diskIdent.id", "drmInfo.spaceRequirement",
            "drmInfo.moveable", "drmInfo.datastoresForSingleHostMove"};
      TypeName groupType = stringToType(hbrGroupRef.getType());
      TypeName vmType = stringToType(MoRef.getVmodlTypeName(VirtualMachine.class));
      TypeName diskType = stringToType(MoRef.getVmodlTypeName(Disk.class));
      PropertyCollector.PropertySpec groupPropSpec = new PropertyCollector.PropertySpec();
      groupPropSpec.setType(groupType);
      groupPropSpec.setPathSet(groupProperties);
      groupPropSpec.setAll(false);
      PropertyCollector.PropertySpec vmPropSpec = new PropertyCollector.PropertySpec();
      vmPropSpec.setType(vmType);
      vmPropSpec.setPathSet(vmProperties);
      vmPropSpec.setAll(false);
      PropertyCollector.PropertySpec diskPropSpec = new PropertyCollector.PropertySpec();
      diskPropSpec.setType(diskType);
      diskPropSpec.setPathSet(diskProperties);
      diskPropSpec.setAll(false);
      String diskTraversalName = "diskTraversalSpec";
      String diskTraversalPath = "disks";
      PropertyCollector.TraversalSpec diskTraversalSpec =
            new PropertyCollector.TraversalSpec(diskTraversalName, vmType, diskTraversalPath, false, null);
      String vmTraversalName = "vmTraversalSpec";
      String vmTraversalPath = "vms";
      // The disk traversal is nested in the VM traversal's select set, so disks are reached only
      // through VMs of this group.
      PropertyCollector.TraversalSpec vmTraversalSpec = new PropertyCollector.TraversalSpec(vmTraversalName,
            groupType, vmTraversalPath, false, new PropertyCollector.SelectionSpec[]{diskTraversalSpec});
      PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[]{
            new PropertyCollector.ObjectSpec()};
      objSpec[0].setObj(hbrGroupRef);
      objSpec[0].setSkip(false);
      objSpec[0].setSelectSet(new PropertyCollector.SelectionSpec[]{vmTraversalSpec});
      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      // Asks the collector to report objects it cannot reach as missing instead of dropping them
      // without a word.
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[]{groupPropSpec, vmPropSpec, diskPropSpec});
      filterSpec.setObjectSet(objSpec);
      return filterSpec;
   }

   /**
    * Turns a VMODL type name into a TypeName for the property and traversal specs through the
    * global type map.
    */
   private static TypeName stringToType(String objType) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(objType));
   }

   /**
    * Keeps the token together with the manager that issued it, because unsubscribe and the stats
    * read must go to that same manager.
    */
   private static class SubscriptionInfo {
      final String token;
      final PropertyCollectorManager pcm;

      SubscriptionInfo(String token, PropertyCollectorManager pcm) {
         this.token = token;
         this.pcm = pcm;
      }
   }

   /**
    * Receives property-collector callbacks for one subscription and rebuilds a SecondaryGroupImpl
    * from the GroupReference each time, so no group object is kept between updates.
    */
   private class PCUpdatesHandler implements AsyncUpdateHandler {
      @Override
      public CompletableFuture<Void> handleObjectUpdate(String subscriptionToken, final PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
         // Counted before routing, so updates of unexpected types are counted too.
         ReplicationMonitor.this.updatesProcessed.incrementAndGet();
         GroupReference secondaryGroupReference = (GroupReference)callbackObject;
         final SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create(secondaryGroupReference.getGroupMoId(),
               secondaryGroupReference.getRemoteSiteUuid());
         String type = objUpdate.getObj().getType();
         if (ReplicationMonitor.GROUP_TYPE_NAME.equals(type)) {
            return this.processGroupUpdate(group, objUpdate);
         } else if (ReplicationMonitor.VM_TYPE_NAME.equals(type)) {
            return this.processVmUpdate(group, objUpdate);
         } else if (ReplicationMonitor.DISK_TYPE_NAME.equals(type)) {
            return this.processDiskUpdate(group, objUpdate);
         } else {
            ReplicationMonitor.logger.warn("A change for an unexpected object type was received: {}", type);
            return CompletableFuture.completedFuture(null);
         }
      }

      @Override
      public CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, final Throwable fault, Object callbackObject) {
         ReplicationMonitor.this.updatesProcessed.incrementAndGet();
         GroupReference secondaryGroupReference = (GroupReference)callbackObject;
         final SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create(secondaryGroupReference.getGroupMoId(),
               secondaryGroupReference.getRemoteSiteUuid());
         ReplicationMonitor.logger.trace("Error received for group '{}'. Details: {}", new Object[]{secondaryGroupReference.getGroupMoId(),
               fault.getMessage(), fault});
         // The group moid serves as the lock token, so error handling and group property updates
         // for the same group are serialized with each other.
         final String lockToken = group._getRef().getValue();
         return ReplicationMonitor.this.lockManager.asyncExecuteLocked("ReplicationMonitor.handleErrorUpdate(" + lockToken +
               ")", lockToken, () -> {
            try {
               group.onReplicationMonitoringError(fault);
            } catch (Exception ex) {
               ReplicationMonitor.logger.error("Failed to report replication monitoring error for group: {}", secondaryGroupReference.getGroupMoId(), ex);
            }
         }, ReplicationMonitor.this.pcmUpdateHandlerExecutor);
      }

      /**
       * Applies all group property changes in one locked task, in the order received. Each change
       * has its own try/catch so one bad change does not stop the rest. A null or empty change set
       * returns a completed future and takes no lock.
       */
      private CompletableFuture<Void> processGroupUpdate(final SecondaryGroupImpl<?, ?> group, PropertyCollector.ObjectUpdate grpUpdate) {
         final PropertyCollector.Change[] changes = grpUpdate.getChangeSet();
         if (changes != null && changes.length != 0) {
            final String lockToken = group._getRef().getValue();
            return ReplicationMonitor.this.lockManager.asyncExecuteLocked("ReplicationMonitor.processGroupUpdate(" + lockToken +
                  ")", lockToken, () -> {
               PropertyCollector.Change[] changesCopy = changes;
               int length = changesCopy.length;

               for(int i = 0; i < length; ++i) {
                  PropertyCollector.Change change = changesCopy[i];

                  try {
                     ReplicationMonitor.this.handleGroupChange(group, change);
                  } catch (RuntimeException re) {
                     ReplicationMonitor.logger.error("Update handling failed for group {}, {}", new Object[]{lockToken, change, re});
                  }
               }
            }, ReplicationMonitor.this.pcmUpdateHandlerExecutor);
         } else {
            return CompletableFuture.completedFuture(null);
         }
      }

      /**
       * Handles VM changes on the calling thread without the group lock and returns an already
       * completed future; each failing change is logged and skipped.
       */
      CompletableFuture<Void> processVmUpdate(final SecondaryGroupImpl<?, ?> group, PropertyCollector.ObjectUpdate vmUpdate) {
         PropertyCollector.Change[] changes = vmUpdate.getChangeSet();
         if (changes != null && changes.length != 0) {
            PropertyCollector.Change[] changesCopy = changes;
            int length = changes.length;

            for(int i = 0; i < length; ++i) {
               PropertyCollector.Change change = changesCopy[i];

               try {
                  ReplicationMonitor.this.handleVMChange(group, change, vmUpdate.getObj());
               } catch (RuntimeException re) {
                  ReplicationMonitor.logger.error("Update handling failed for group {}, {}", new Object[]{group._getRef().getValue(), change, re});
               }
            }

            return CompletableFuture.completedFuture(null);
         } else {
            return CompletableFuture.completedFuture(null);
         }
      }

      /**
       * Handles disk changes in the same way as processVmUpdate: inline, without locking, with
       * per-change error logging and an already completed future.
       */
      CompletableFuture<Void> processDiskUpdate(final SecondaryGroupImpl<?, ?> group, PropertyCollector.ObjectUpdate diskUpdate) {
         PropertyCollector.Change[] changes = diskUpdate.getChangeSet();
         if (changes != null && changes.length != 0) {
            PropertyCollector.Change[] changesCopy = changes;
            int length = changes.length;

            for(int i = 0; i < length; ++i) {
               PropertyCollector.Change change = changesCopy[i];

               try {
                  ReplicationMonitor.this.handleDiskChange(group, change, diskUpdate.getObj());
               } catch (RuntimeException re) {
                  ReplicationMonitor.logger.error("Update handling failed for group {}, {}", new Object[]{group._getRef().getValue(), change, re});
               }
            }

            return CompletableFuture.completedFuture(null);
         } else {
            return CompletableFuture.completedFuture(null);
         }
      }
   }
}
