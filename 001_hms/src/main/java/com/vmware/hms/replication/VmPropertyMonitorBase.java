/*
 * Watches a chosen set of properties on one VM per primary group through the property collector
 * and passes each reported change to a subclass callback under a per-group lock. startMonitoring
 * reads the group's entity, builds a filter spec for the group's first VM, subscribes a fresh
 * handler and records it by group moid. stopMonitoring looks that handler up and unsubscribes with
 * the token it stored. Updates arrive in AbstractVmChangeUpdateHandler, which rebuilds the group
 * from the GroupReference given at subscribe time and runs handleUpdate for every change on
 * pcmUpdateHandlerExecutor. The PropertyCollectorManager is fetched lazily from the local server's
 * admin view and then reused.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base class for monitoring changes in VM properties.
 *
 * Usage instruction:
 * 1. Create subclass
 * 2. Override getProperties()
 * 3. Implement AbstractVmChangeUpdateHandler with method:
 * 3.1. handleUpdate() - method which is triggered when some attributes is changed
 * 4. Override getVmChangeUpdateHandler() to return instance of the AbstractVmChangeUpdateHandler defined in previous step.
 *
 */
public abstract class VmPropertyMonitorBase<G extends PrimaryGroupImpl<?>> {
   /**
    * Shared logger; the inner handler class also writes to it.
    */
   protected static final Logger log = LoggerFactory.getLogger("hms.monitor.vm");
   /**
    * Executor on which the locked per-group update work runs; see handleObjectUpdate.
    */
   protected final Executor pcmUpdateHandlerExecutor;
   @Autowired
   private PrimaryGroupRepository groupRepository;
   protected final ServerRegistryHms serverRegistry;
   protected final LocksManager lockManager;
   /**
    * Maps a group moid to the handler subscribed for it; read and written only inside the
    * synchronized startMonitoring and stopMonitoring.
    */
   protected final Map<String, AbstractVmChangeUpdateHandler> subscriptionMap = new HashMap<>();
   /**
    * Cached by getPcm on first use; null until then.
    */
   private PropertyCollectorManager pcm;

   /**
    * constructor
    * @param serverRegistry - ServerRegistryHms object
    * @param lockManager - lock manager
    * @param pcmUpdateHandlerExecutor PropertyCollectorManager update handler executor
    */
   public VmPropertyMonitorBase(final ServerRegistryHms serverRegistry, final LocksManager lockManager,
                                final Executor pcmUpdateHandlerExecutor)
         throws NotInitializedException {
      // Only stores the collaborators; no property collector is contacted until the first
      // startMonitoring or stopMonitoring call.
      this.serverRegistry = serverRegistry;
      this.lockManager = lockManager;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
   }

   /**
    * start monitoring event for PrimaryGroup
    * @param group - group object to start monitoring
    * @return - PCM FilterSpec used for starting monitoring task
    * @throws HmsException - throws if any error occurs during monitor starting
    */
   public synchronized FilterSpec startMonitoring(final G group) throws HmsException {
      // The group's managed object id is the key for both the inventory lookup and
      // subscriptionMap.
      String groupMoid = group._getRef().getValue();
      // Throws HmsException when the group is not in the inventory, so nothing is subscribed for
      // an unknown group.
      PrimaryGroupEntity groupEntity = findPrimaryGroupEntityTx(groupMoid);

      List<PrimaryVirtualMachineEntity> vms = groupEntity.getPrimaryVirtualMachines();
      // A group without VMs gets no subscription and no map entry, so a later stopMonitoring for
      // it throws HmsException.
      if (vms == null || vms.size() == 0) {
         return null;
      }

      // Only the first VM of the group is watched; the filter covers that one object.
      String vmMoid = vms.get(0).getVcVmMoId();

      FilterSpec filterSpec = createFilterSpec(vmMoid);

      // A new handler is taken for each group so that each can hold its own subscription token.
      AbstractVmChangeUpdateHandler updateHandler = getVmChangeUpdateHandler();
      // This reference is passed to subscribe as the callback object and comes back in
      // handleObjectUpdate, which is how the handler learns which group and remote site an update
      // belongs to.
      GroupReference groupReference = new GroupReference(groupMoid, groupEntity.getDestinationSite().getUuid());
      String token = getPcm().subscribe(filterSpec, false, updateHandler, groupReference);
      // The token is kept on the handler because stopMonitoring needs it to unsubscribe.
      updateHandler.setSubscriptionToken(token);

      // Calling this twice for the same group moid replaces the earlier handler in the map and
      // unsubscribes it.
      AbstractVmChangeUpdateHandler previousHandler = subscriptionMap.put(groupMoid, updateHandler);
      if (previousHandler != null) {
         getPcm().unsubscribe(previousHandler.getSubscriptionToken());
      }

      return filterSpec;
   }

   /**
    * Stop monitoring events for PrimaryGroup
    * @param group - Group to stop monitoring
    * @throws HmsException - throws if any errors occurs during stopping procedure
    */
   public synchronized void stopMonitoring(final G group) throws HmsException {
      String groupMoid = group._getRef().getValue();

      AbstractVmChangeUpdateHandler updateHandler = subscriptionMap.get(groupMoid);
      if (updateHandler == null) {
         // Also thrown for a group whose startMonitoring returned null because it had no VMs.
         throw new HmsException("Can not find subscription for group:" + groupMoid);
      }

      // The entry is removed before unsubscribing, so if getPcm or unsubscribe throws, the map no
      // longer holds the handler.
      subscriptionMap.remove(groupMoid);
      PropertyCollectorManager propertyCollectorManager = getPcm();
      propertyCollectorManager.unsubscribe(updateHandler.getSubscriptionToken());
   }

   /**
    * create FilterSpec object for PCM configuration
    * @param vmMoid - moref of Virtual Machine to monitor
    * @return create FilterSpec object to configure PCM
    */
   protected FilterSpec createFilterSpec(final String vmMoid) {
      // Builds a VirtualMachine reference; its type string is converted below into the VMODL
      // TypeName that the PropertySpec needs.
      MoRef vmRef = new MoRef(VirtualMachine.class, vmMoid);
      // Subclass-defined property paths; together with setAll(false) these are the only properties
      // the subscription reports.
      String [] properties = getProperties();
      PropertySpec propSpec = new PropertySpec();

      propSpec.setType(stringToType(vmRef.getType()));
      propSpec.setPathSet(properties);

      // If true, this indicates that all properties should be retrieved from this type
      // If false, only the properties named in "pathSet" are retrieved
      propSpec.setAll(false);
      ObjectSpec[] objSpec = {new ObjectSpec()};
      objSpec[0].setObj(vmRef);
      // With skip false the VM object itself is included in the results, not only objects reached
      // from it.
      objSpec[0].setSkip(false);

      FilterSpec filterSpec = new FilterSpec();
      // Requests that objects the collector cannot find are reported in the results.
      filterSpec.setReportMissingObjectsInResults(true);
      // One property spec and one object spec: a single VM with a fixed list of paths.
      filterSpec.setPropSet(new PropertySpec[] { propSpec });
      filterSpec.setObjectSet(objSpec);

      return filterSpec;
   }

   /**
    * Properties which are required to monitor during monitoring process
    * Should be overriden by subclasses
    * @return property to monitor
    */
   protected abstract String[] getProperties();

   /**
    * get PCM part of ServerRegistryHms(local server)
    * @return PropertyCollectorManager of localServer
    * @throws HmsException throws if can not obtain PCM objecito for some reason
    */
   private PropertyCollectorManager getPcm() throws HmsException {
      // Lazy initialisation; a failed lookup leaves pcm null, so the next call tries again. Both
      // callers are synchronized, so two threads do not build it at once.
      if (pcm == null) {
         try {
            // The cast assumes the admin view is a PropertyCollectibleView; a ClassCastException
            // here is caught below like any other failure.
            PropertyCollectibleView vcAdminView = (PropertyCollectibleView) serverRegistry.getLocalVcServer().getAdminView();
            pcm = vcAdminView.getPropertyCollectorManager();
         }
         catch (Exception e) {
            // Every failure, checked or unchecked, reaches callers as HmsException.
            throw new HmsException("Can not get Property Collector Manager", e);
         }
      }

      return pcm;
   }

   /**
    * converts string type name to TypeName object
    * TODO: move it to some utils
    * @param objType - object type in string format
    * @return TypeName (VMODL) object
    */
   protected static TypeName stringToType(final String objType) {
      // Resolves the VMODL type from its name, such as the type string of the VirtualMachine MoRef
      // built in createFilterSpec.
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(objType));
   }

   /**
    * get issue specific AbstractVmChangeUpdateHandler
    * which implements all required callbacks for changes in VM
    * @param <T> class of implemebted AbstractVmChangeUpdateHandler
    * @return instance of AbstractVmChangeUpdateHandler
    */
   protected abstract <T extends AbstractVmChangeUpdateHandler> T getVmChangeUpdateHandler();

   /**
    * Non-static inner class, so each handler reaches the enclosing monitor's lockManager, executor
    * and logger. Subclasses supply only handleUpdate; this base class does the locking, rebuilds
    * the group and logs per-change errors.
    */
   protected abstract class AbstractVmChangeUpdateHandler implements AsyncUpdateHandler {

      /**
       * Volatile because it is written by startMonitoring and by property collector callbacks, and
       * read by stopMonitoring, possibly on different threads.
       */
      private volatile String subscriptionToken;

      @Override
      public CompletableFuture<Void> handleObjectUpdate(String subscriptionToken, ObjectUpdate objectUpdate,
            Object callbackObject) {
         // Each callback records the token it was called with.
         this.subscriptionToken = subscriptionToken;
         // An update with no change set completes at once without taking the group lock.
         if (objectUpdate.getChangeSet() == null) {
            return CompletableFuture.completedFuture(null);
         }

         // This is the GroupReference that startMonitoring passed to subscribe.
         GroupReference primaryGroupReference = (GroupReference) callbackObject;

         final String groupId = primaryGroupReference.getGroupMoId();
         // Runs the work on pcmUpdateHandlerExecutor under the lock that lockManager keeps for
         // groupId; the first argument is a name built from the handler class and the group id.
         return lockManager.asyncExecuteLocked(
               getClass().getSimpleName() + ".handleObjectUpdate(" + groupId + ")", groupId,
               () -> {
                  // The group is rebuilt for each update from the ids in the reference rather than
                  // loaded from the repository.
                  @SuppressWarnings("unchecked")
                  G group = (G) PrimaryGroupImpl.create(groupId, primaryGroupReference.getRemoteSiteUuid());
                  ManagedObjectReference objRef = objectUpdate.getObj();
                  for (Change change : objectUpdate.getChangeSet()) {
                     // A failing change is logged and skipped, so later changes in the same update
                     // are still handled and a handleUpdate failure does not make the locked task
                     // fail.
                     try {
                           handleUpdate(objRef, group, objectUpdate, change);
                        } catch (Exception e) {
                           log.error("Can not persist group " + primaryGroupReference.getGroupMoId(), e);
                        }
                  }
               }, pcmUpdateHandlerExecutor);
      }

      @Override
      public CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, Throwable fault,
            Object callbackObject) {
         this.subscriptionToken = subscriptionToken;
         // Only logs; the handler stays in subscriptionMap and this class does not unsubscribe it.
         VmPropertyMonitorBase.log.error("Error received for subscription token: {}", subscriptionToken, fault);
         return CompletableFuture.completedFuture(null);
      }

      /**
       * Called once per Change, under the group lock, on pcmUpdateHandlerExecutor; objectRef is
       * the object named in the update.
       */
      protected abstract void handleUpdate(ManagedObjectReference objectRef, G group, ObjectUpdate objectUpdate,
            Change change) throws InvalidState;

      /**
       * Set by startMonitoring right after subscribe returns.
       */
      public void setSubscriptionToken(final String subscriptionToken) {
         this.subscriptionToken = subscriptionToken;
      }

      public String getSubscriptionToken() {
         return subscriptionToken;
      }

   }

   @Transactional(readOnly = true)
   private PrimaryGroupEntity findPrimaryGroupEntityTx(String groupMoid) throws HmsException {
      PrimaryGroupEntity group = groupRepository.find(groupMoid);

      // A missing group makes startMonitoring fail with HmsException before anything is
      // subscribed.
      if (group == null) {
         String message = "Group object with id " + groupMoid +
               " was not found in HMS inventory";
         throw new HmsException(message);
      }
      group.getVirtualMachines().size(); // initialize

      return group;
   }
}
