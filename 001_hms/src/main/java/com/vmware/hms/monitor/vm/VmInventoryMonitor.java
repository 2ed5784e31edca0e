/*
 * Watches every virtual machine in the local vCenter inventory through a property collector filter
 * and queues a VM when it appears, disappears or has one of a chosen set of properties changed.
 * The overridden hooks supply the admin view of the local vCenter, a filter spec that walks from
 * the root folder through folders, datacenters, VM folders and nested resource pools down to VMs,
 * and the per-object update handling. The static property sets are shared by the filter and by
 * vmNeedsProcessing, so a path added to monitoredProperties is both fetched and treated as a
 * trigger. Only the VM's value string reaches the storage queue.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.monitor.impl.AbstractMonitoringBean;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmInventoryMonitor extends AbstractMonitoringBean {

   private static final Logger log = LoggerFactory.getLogger("hms.monitor.vm");

   /**
    * Exact property paths; they form the property spec's path set and are also the names whose
    * assign changes mark a VM for processing.
    */
   private static final Set<String> monitoredProperties = new HashSet<>();
   /**
    * Patterns used with String.matches, so each must match the whole change name; for example
    * config.hardware.device[4000].macAddress matches, which catches a MAC change on any device key
    * that no exact path could name.
    */
   private static final List<String> monitoredPropertyNamesRegex;
   static {
      monitoredProperties.add("config.name");
      monitoredProperties.add("config.hardware.device");
      monitoredProperties.add("config.hardware.numCPU");
      monitoredProperties.add("config.hardware.numCoresPerSocket");
      monitoredProperties.add("config.hardware.memoryMB");
      monitoredProperties.add("config.version");
      monitoredPropertyNamesRegex = new LinkedList<>();
      monitoredPropertyNamesRegex.add("config\\.hardware\\.device\\[.*\\]\\.macAddress");
   }

   /**
    * Queue that receives VM identifiers; enqueueOptimistically is the only call made on it here.
    */
   private final VmActionMemoryStorage vmStorage;

   /**
    * Kept here because getServerView reads the local vCenter from it.
    */
   private final ServerRegistryHms serverRegistry;

   public VmInventoryMonitor(ServerRegistryHms serverRegistry, VmActionMemoryStorage storage) {
      super(serverRegistry);
      this.vmStorage = storage;
      this.serverRegistry = serverRegistry;
   }

   @Override
   protected ServerView<? extends ConnectionContext> getServerView() throws InterruptedException,
         ExecutionException {
      // prepareFilterSpec casts this result to VcServerView, so it must stay a vCenter view.
      return serverRegistry.getLocalVcServer().getAdminView();
   }

   @Override
   protected PropertyCollector.FilterSpec prepareFilterSpec() throws Exception {
      // The cast relies on getServerView; any other view type would throw ClassCastException here.
      final VcServerView localVcServer = (VcServerView) getServerView();
      // create property spec
      final PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(stringToType(MoRef.getVmodlTypeName(VirtualMachine.class)));
      propSpec.setPathSet(monitoredProperties.toArray(new String[0]));
      // With setAll(false) only the paths in the path set are reported, not every VM property.
      propSpec.setAll(false);
      // first set - vm inside vapp
      final PropertyCollector.SelectionSpec vAppToVm = new PropertyCollector.SelectionSpec();
      // A SelectionSpec holding only a name refers to the TraversalSpec with the same name, which
      // is how the specs below point at each other and recurse.
      vAppToVm.setName("vAppToVmSpec");
      final PropertyCollector.TraversalSpec vAppToVmSpec = new PropertyCollector.TraversalSpec();
      vAppToVmSpec.setName("vAppToVmSpec");
      // Follows a resource pool's vm property, reaching VMs held directly by a vApp or pool.
      vAppToVmSpec.setPath("vm");
      vAppToVmSpec.setType(stringToType(MoRef.getVmodlTypeName(ResourcePool.class)));
      vAppToVmSpec.setSkip(false);
      // second set - nested vapp
      final PropertyCollector.SelectionSpec vAppRecursive = new PropertyCollector.SelectionSpec();
      vAppRecursive.setName("vAppSpec");
      final PropertyCollector.TraversalSpec vAppSpec = new PropertyCollector.TraversalSpec();
      vAppSpec.setName("vAppSpec");
      vAppSpec.setPath("resourcePool");
      vAppSpec.setType(stringToType(MoRef.getVmodlTypeName(ResourcePool.class)));
      vAppSpec.setSkip(false);
      // Each nested pool recurses through the vAppSpec reference and at every level also follows
      // its VMs through the vAppToVmSpec reference.
      vAppSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { vAppRecursive, vAppToVm });
      // third set - nested vm folder
      final PropertyCollector.SelectionSpec vmFolderRecursive = new PropertyCollector.SelectionSpec();
      vmFolderRecursive.setName("vmFolderSpec");
      final PropertyCollector.TraversalSpec vmSelectionSpec = new PropertyCollector.TraversalSpec();
      vmSelectionSpec.setName("vmFolderSpec");
      // From a folder's childEntity the walk recurses into sub-folders by name and enters resource
      // pools through vAppSpec and vAppToVmSpec; VMs among the children are matched by the
      // property spec.
      vmSelectionSpec.setPath("childEntity");
      vmSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      vmSelectionSpec.setSkip(false);
      // consolidate sets
      vmSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { vmFolderRecursive, vAppSpec, vAppToVmSpec });
      // create a data center traversal spec object
      final PropertyCollector.TraversalSpec datacenterSelectionSpec = new PropertyCollector.TraversalSpec();
      // Left unnamed because no SelectionSpec refers back to it; it only bridges each datacenter
      // to its VM folder.
      datacenterSelectionSpec.setPath("vmFolder");
      datacenterSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
      datacenterSelectionSpec.setSkip(true);
      datacenterSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { vmSelectionSpec });
      // create a folder traversal spec
      final PropertyCollector.SelectionSpec folderRecursive = new PropertyCollector.SelectionSpec();
      folderRecursive.setName("folderSpec");
      final PropertyCollector.TraversalSpec folderSpec = new PropertyCollector.TraversalSpec();
      folderSpec.setName("folderSpec");
      folderSpec.setPath("childEntity");
      folderSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      folderSpec.setSkip(true);
      // The top-level folder walk recurses through child folders and hands each datacenter to
      // datacenterSelectionSpec, whose VM folder then enters vmSelectionSpec.
      folderSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { folderRecursive, datacenterSelectionSpec });
      // once our Folder Traversal Specification is created, we have created a basic model of what we want to monitor.
      // create an object spec starting at the root folder
      final PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[1];
      objSpec[0] = new PropertyCollector.ObjectSpec();
      // The walk starts at the root folder of the local vCenter connection's service instance
      // content.
      final ManagedObjectReference rf = ((VcConnectionContext) localVcServer.getConnectionContext()).getSic().getRootFolder();
      objSpec[0].setObj(rf);
      objSpec[0].setSkip(true);
      objSpec[0].setSelectSet(new PropertyCollector.SelectionSpec[] { folderSpec });
      final PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      // Objects that cannot be found are reported in the results instead of failing the whole
      // retrieval.
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propSpec });
      filterSpec.setObjectSet(objSpec);
      return filterSpec;
   }

   @Override
   protected boolean partialUpdatesRequired() {
      // Partial updates are requested because vmNeedsProcessing decides by the names of individual
      // changed properties.
      return true;
   }

   @Override
   protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken,
         PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
      final ManagedObjectReference vmRef = objUpdate.getObj();
      log.trace("Object update: {}, {}", vmRef.getValue(), objUpdate.getKind());
      boolean processVm = false;
      // enter and leave always queue the VM, covering VMs that come into or drop out of the
      // filter's reach; modify queues it only when vmNeedsProcessing finds a relevant change, and
      // any other kind is ignored.
      switch (objUpdate.getKind()) {
         case modify:
            processVm = vmNeedsProcessing(vmRef, objUpdate.getChangeSet());
            break;
         case enter:
         case leave:
            processVm = true;
            break;
         default:
            break;
      }
      if (processVm) {
         log.trace("VM '{}' will be added for further processing",
               vmRef.getValue());
         // The queue receives the reference's value string, so the reference's type is not passed
         // on.
         vmStorage.enqueueOptimistically(vmRef.getValue());
      }
      // The future is already complete because this method only queues the VM and does no further
      // work.
      return CompletableFuture.completedFuture(null);
   }

   /**
    * Scans the whole change set and returns true if any change qualifies; a null change set yields
    * false.
    */
   private boolean vmNeedsProcessing(final ManagedObjectReference vm, final PropertyCollector.Change[] changeSet) {
      boolean needProcessing = false;
      if (changeSet != null) {
         for (PropertyCollector.Change change : changeSet) {
            // Any add or remove qualifies whatever its name, such as a device entering or leaving
            // config.hardware.device.
            if (change.op == PropertyCollector.Change.Op.add || change.op == PropertyCollector.Change.Op.remove) {
               log.trace("Device has been added or removed from VM '" + vm.getValue() + "'.");
               needProcessing = true;
            }
            // A name ending in backing.fileName qualifies under any operation, so a disk pointed
            // at a new file is caught although no such path is in monitoredProperties.
            if (change.name.endsWith("backing.fileName")) {
               log.trace("Virtual disk backing file has changed for VM '" + vm + "'.");
               needProcessing = true;
            }
            // Assign changes count only for an exact monitored path or a name fully matching a
            // pattern; an assign to config.hardware.memoryMB qualifies, while one to a name
            // outside both sets does not.
            if (change.op == PropertyCollector.Change.Op.assign
                  && (monitoredProperties.contains(change.name)
                  ||  stringMatchesCollection(change.name, monitoredPropertyNamesRegex))) {
               log.trace("The monitored property '" + change.name + "' of VM '" + vm
                     + "' has changed.");
               // The loop continues after a match, so every qualifying change in the set is
               // logged.
               needProcessing = true;
            }
         }
      }
      return needProcessing;
   }

   /**
    * Returns true at the first pattern that matches the whole name; an empty collection gives
    * false.
    */
   private boolean stringMatchesCollection(String name, Collection<String> regex) {
      for (String reg : regex) {
         if (name.matches(reg)) {
            return true;
         }
      }
      return false;
   }
}
