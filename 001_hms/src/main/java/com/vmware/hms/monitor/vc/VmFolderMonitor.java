/*
 * Keeps a VmFolderRepository in step with the folder and datacenter tree of the local vCenter
 * server. prepareFilterSpec builds a property-collector filter that starts at the root folder,
 * walks child folders into datacenters and then through each datacenter's VM folder tree, asking
 * only for each object's name and parent. The base class hands the resulting updates to
 * processObjectUpdate. Entered or modified objects are stored through processFolder, and objects
 * that leave the filter are dropped from the repository.
 */
package com.vmware.hms.monitor.vc;

import com.vmware.hms.monitor.impl.AbstractMonitoringBean;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmFolderMonitor extends AbstractMonitoringBean {

   private static final Logger log = LoggerFactory.getLogger(VmFolderMonitor.class);

   private final ServerRegistryHms serverRegistry;
   private final VmFolderRepository vmFolderRepository;

   public static final String FOLDER_NAME_PROPERTY = "name";
   public static final String FOLDER_PARENT_PROPERTY = "parent";
   /**
    * Both the Folder and the Datacenter property specs request exactly these two paths, and
    * processFolder recognizes only these names, so a path added here needs a matching case there.
    */
   private static final String[] monitoredProperties = {
      FOLDER_NAME_PROPERTY, FOLDER_PARENT_PROPERTY
   };

   public VmFolderMonitor(ServerRegistryHms serverRegistry, VmFolderRepository vmFolderRepository) {
      super(serverRegistry);
      this.serverRegistry = serverRegistry;
      this.vmFolderRepository = vmFolderRepository;
   }

   @Override
   protected FilterSpec prepareFilterSpec() throws Exception {
      // The cast is needed because getServerView is declared to return a generic ServerView; this
      // view's connection context supplies the root folder where the traversal starts.
      VcServerView localVcServer = (VcServerView) getServerView();

      PropertySpec folderPropSpec = new PropertySpec();
      folderPropSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      folderPropSpec.setPathSet(monitoredProperties);
      folderPropSpec.setAll(false);

      // Datacenters get the same name and parent properties as folders, so the repository holds
      // them too and VmFolder.getFolderPath can stop its upward walk at a datacenter entry.
      PropertySpec datacenterPropSpec = new PropertySpec();
      datacenterPropSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
      datacenterPropSpec.setPathSet(monitoredProperties);
      datacenterPropSpec.setAll(false);

      // Build a traversal spec to recurse through all VM folders.
      SelectionSpec vmFolderRecursiveSelectionSpec = new SelectionSpec();
      // This SelectionSpec has no traversal of its own; its name points back to the TraversalSpec
      // of the same name below, which makes the walk recurse through nested VM folders.
      vmFolderRecursiveSelectionSpec.setName("vmFolderSpec");
      TraversalSpec vmSelectionSpec = new TraversalSpec();
      vmSelectionSpec.setName("vmFolderSpec");
      vmSelectionSpec.setPath("childEntity");
      vmSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      vmSelectionSpec.setSkip(false);
      vmSelectionSpec.setSelectSet(new SelectionSpec[] { vmFolderRecursiveSelectionSpec });

      // Build a traversal spec to traverse through datacenters, the traversal
      // continues to a VM Folder.
      TraversalSpec datacenterSelectionSpec = new TraversalSpec();
      // This spec has no name and is placed directly in folderSpec's select set; it applies only
      // when the object reached is a Datacenter, and it follows vmFolder into vmSelectionSpec.
      datacenterSelectionSpec.setPath("vmFolder");
      datacenterSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
      datacenterSelectionSpec.setSkip(false);
      datacenterSelectionSpec.setSelectSet(new SelectionSpec[] { vmSelectionSpec });

      // Build a traversal spec to recurse through all child folders.
      // The traversal continues with the datacenter spec, which in turn
      // continues into the VM folders.
      SelectionSpec folderRecursiveSelectionSpec = new SelectionSpec();
      folderRecursiveSelectionSpec.setName("folderSpec");
      TraversalSpec folderSpec = new TraversalSpec();
      folderSpec.setName("folderSpec");
      folderSpec.setPath("childEntity");
      folderSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
      folderSpec.setSkip(false);
      // The select set holds both the named self-reference and the datacenter spec, because a
      // folder's childEntity can hold further folders or datacenters; each spec applies only to
      // children of its own type.
      folderSpec.setSelectSet(new SelectionSpec[] { folderRecursiveSelectionSpec, datacenterSelectionSpec });

      // Start the traversal from the root folder.
      ObjectSpec[] objSpec = { new ObjectSpec() };
      objSpec[0].setObj(((VcConnectionContext) localVcServer.getConnectionContext()).getSic().getRootFolder());
      objSpec[0].setSkip(false);
      objSpec[0].setSelectSet(new SelectionSpec[] { folderSpec });

      FilterSpec filterSpec = new FilterSpec();
      // Objects that are missing when the filter is created are reported in the results instead of
      // being left out silently.
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertySpec[] { folderPropSpec, datacenterPropSpec });
      filterSpec.setObjectSet(objSpec);
      return filterSpec;
   }

   @Override
   protected ServerView<? extends ConnectionContext> getServerView()
         throws InterruptedException, ExecutionException {
      // Monitoring runs against the administrator view of the local vCenter, and prepareFilterSpec
      // relies on this being a VcServerView.
      return serverRegistry.getLocalVcServer().getAdminView();
   }

   @Override
   protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken, ObjectUpdate objUpdate,
         Object callbackObject) {
      ManagedObjectReference folderRef = objUpdate.getObj();
      log.trace("Object update:" + folderRef.getValue() + "," + objUpdate.getKind());
      try {
         // enter and modify both carry a change set and share one path, leave removes the entry by
         // its value, and any other kind is ignored.
         switch (objUpdate.getKind()) {
         case modify:
         case enter:
            processFolder(folderRef, objUpdate.getChangeSet());
            break;
         case leave:
            vmFolderRepository.removeFolder(folderRef);
            break;
         default:
            // Ignore
         }
      } catch (Exception exc) {
         // Failures are only logged, and the returned future is always completed normally, so the
         // caller never sees a failure from this method.
         log.error("Failed to process object update {} for subscription {}", objUpdate, subscriptionToken, exc);
      }
      return CompletableFuture.completedFuture(null);
   }

   private void processFolder(ManagedObjectReference folderRef, Change[] changeSet) {
      // A null change set means no properties were reported, so nothing is written and an existing
      // entry keeps its values.
      if (changeSet == null) {
         return;
      }

      // Properties missing from the change set stay null, and updateFolder then keeps the stored
      // value; for example, a change set holding only name=Prod keeps the previously stored
      // parent.
      String name = null;
      ManagedObjectReference parent = null;

      for (Change change : changeSet) {
         switch (change.getName()) {
         case FOLDER_NAME_PROPERTY:
            name = (String) change.getVal();
            break;
         case FOLDER_PARENT_PROPERTY:
            parent = (ManagedObjectReference) change.getVal();
            break;
         default:
            // Unexpected paths are logged and skipped, so the rest of the change set is still
            // applied.
            log.warn("Folder property not recognized: " + change.getName());
         }
      }

      vmFolderRepository.updateFolder(folderRef, name, parent);
   }
}
