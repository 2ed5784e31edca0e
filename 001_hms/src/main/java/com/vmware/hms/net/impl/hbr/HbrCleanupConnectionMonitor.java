/*
 * Finds replication groups on a VR server that have no matching group MO value in the HMS
 * database, and removes them from the server. onConnect hands the work to the supplied executor,
 * and the isRunning flag keeps a second pass from being scheduled while one is still going.
 * cleanUpOrphanedHbrGroups builds a map from each server group's "id" property to its reference,
 * using a property collector. It then strips the suffix from every stored MO value and removes the
 * matching keys. Each group left in the map is reverted to its active image and then removed. A
 * failure on one group is logged and skipped, so that group is tried again on the next reconnect.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.util.LogUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * On a registration and any subsequent reconnect to the VR server,
 * perform a cleanup:
 * 1. Retrieve all groups via the replication manager, including their IDs.
 * 2. Retrieve all the MOIDs from the HMS database.
 * 3. Reconcile between 1) and 2), meaning clean-up of all the groups returned
 *    by the replication manager which ID is not in the DB.
 */
@Configurable
public class HbrCleanupConnectionMonitor implements ConnectionMonitor {

   public static final Logger log =
      LoggerFactory.getLogger("hms.remote.hbr.cleanupConnectionMonitor");

   /**
    * Supplies the admin view for every remote call, and its UUID and string form for the log
    * messages.
    */
   private final HbrServer hbrServer;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   private final Executor executor;

   /**
    * Set under the monitor lock but cleared from the executor thread without it; volatile makes
    * that clear visible to later onConnect calls.
    */
   private volatile boolean isRunning = false;

   public HbrCleanupConnectionMonitor(HbrServer hbrServer, Executor executor) {
      super();
      this.hbrServer = hbrServer;
      this.executor = executor;
   }

   @Override
   public void onConnect(String registrationID) {
      // The check and the set happen together under the lock, so concurrent connect events
      // schedule at most one clean-up task.
      synchronized (this) {
         if (isRunning) {
            log.trace("HBR clean-up on (re)connect has already started.");
            return;
         }

         isRunning = true;
      }

      log.trace("HBR (re)connected - scheduling HBR clean-up.");
      // Runs asynchronously, so the connection callback returns without waiting for the remote
      // queries and tasks.
      executor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               cleanUpOrphanedHbrGroups();
            } catch (Exception e) {
               log.warn("Failed cleaning-up orphaned VR groups."
                  + " VR Server UUID: " + hbrServer.getUUID(), e);
            } finally {
               // Cleared in finally, so a failed pass does not block the pass scheduled by the
               // next reconnect.
               isRunning = false;
            }
         }
      });
   }

   @Override
   public void onDisconnect(String registrationID) {
      // no-op
   }

   @Override
   public void onCertificateChange(String registrationID) {
      // no-op
   }

   /**
    * Returns the group ids taken from the map's keys after each group's clean-up call has
    * returned.
    */
   private List<String> cleanUpOrphanedHbrGroups()
      throws InvalidProperty, InterruptedException, ExecutionException {
      LogUtil.entering(log, hbrServer);
   
      List<String> removedHbrGroups = new ArrayList<String>();
   
      Map<String, ManagedObjectReference> replicationsMap = getHbrReplicationsMap();
      log.trace("Found " + replicationsMap.size() + " HBR groups.");
   
      List<String> hmsGroupMoValues = getHmsGroupMoValues();
      log.trace("Found " + hmsGroupMoValues.size() + " HMS groups.");
   
      // Remove the HMS groups from the map. After the loop only group
      // replications with no HMS groups will remain in the map.
      for (String moValue : hmsGroupMoValues) {
         // The map is keyed by the server's group id, so the stored MO value must be reduced with
         // stripSuffix before remove can match it; a stored value with no matching key leaves the
         // map unchanged.
         String replicationId = GroupMoRef.stripSuffix(moValue);
        replicationsMap.remove(replicationId);
      }
   
      log.trace("Need to clean-up " + replicationsMap.size() + " HBR groups.");
   
      // Groups are cleaned one at a time, and each one waits for its revert and remove tasks
      // before the next starts.
      for (Map.Entry<String, ManagedObjectReference> replicationEntry : replicationsMap.entrySet()) {
         ManagedObjectReference hbrGroupMoRef = replicationEntry.getValue();
         log.trace("Clean-up HBR group with MO ref " + hbrGroupMoRef);
         cleanUpHbrGroup(hbrGroupMoRef);
         removedHbrGroups.add(replicationEntry.getKey());
      }
   
      LogUtil.exiting(log);
   
      return removedHbrGroups;
   }

   /**
    * The only property asked of the collector, and the name that each returned property is checked
    * against.
    */
   private final String HBR_GROUP_ID_PROPERTY = "id";

   private Map<String, ManagedObjectReference> getHbrReplicationsMap()
      throws InterruptedException, ExecutionException, InvalidProperty {
      LogUtil.entering(log, hbrServer);

      Map<String, ManagedObjectReference> result =
         new HashMap<String, ManagedObjectReference>();

      HbrServerView serverView = hbrServer.getAdminView();
      ReplicationManager replicationManager = serverView.getReplicationManager();
      ManagedObjectReference[] groupMoRefs = replicationManager.getReplicationGroups();
      
      log.trace("Found " + (groupMoRefs != null ? groupMoRefs.length : 0)
         + " groups in VR Server " + hbrServer);

      // A null array and an empty array are both treated as a server with no groups, and the
      // result is an empty map.
      if (groupMoRefs == null || groupMoRefs.length == 0) {
         // no groups found
         LogUtil.exiting(log);
         return result;
      }
      
      // Obtain group IDs
      VmodlType groupType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ReplicationGroup.class);
      TypeName groupTypeName = new TypeNameImpl(groupType);
      // Passing false for the "all" flag limits the retrieval to the listed "id" property of
      // ReplicationGroup objects.
      PropertySpec propSpec = new PropertySpec(groupTypeName, false,
         new String[] { HBR_GROUP_ID_PROPERTY });
      List<ObjectSpec> objectSpecs = new ArrayList<ObjectSpec>();
      for (ManagedObjectReference groupMoRef : groupMoRefs) {
         ObjectSpec objSpec = new ObjectSpec();
         objSpec.setObj(groupMoRef);
         // Skip is false so that each listed group itself is reported, not only objects reached
         // from it.
         objSpec.setSkip(false);
         objectSpecs.add(objSpec);
      }
      PropertySpec[] propSpecs = { propSpec };
      ObjectSpec[] objSpecs = objectSpecs.toArray(new ObjectSpec[0]);
      FilterSpec filter = new FilterSpec(propSpecs, objSpecs, false);
      FilterSpec[] filters = { filter };

      // The collector reference comes from the replication manager, and a stub bound to the admin
      // view is built around it.
      PropertyCollector pc = (PropertyCollector)
         serverView.createStub(PropertyCollector.class,
         replicationManager.getPropertyCollector());
      ObjectContent[] groupsContent = pc.retrieveContents(filters);

      log.trace("Got " + groupsContent.length + " results for group IDs"
         + " from VR Server " + hbrServer);

      // Properties other than "id" are logged and ignored. If several ids arrive for one group,
      // the last one wins.
      for (ObjectContent groupContent : groupsContent) {
         ManagedObjectReference groupRef = groupContent.getObj();
         // Expecting at most one property - the group ID, so assume it is
         // <code>null</code> until found.
         String groupId = null;
         for (DynamicProperty property : groupContent.getPropSet()) {
            String propertyName = property.getName();
            if (!HBR_GROUP_ID_PROPERTY.equals(propertyName)) {
               log.warn("Unexpected property returned (expecting only ID). "
                  + " Group: " + groupRef + ", property name: " + propertyName
                  + ", value: " + property.getVal());
            } else {
               if (groupId != null) {
                  log.warn("More than one group ID found!"
                     + " Group ref: " + groupRef + ", group ID: " + groupId
                     + ", another group ID: " + property.getVal());
               }
               groupId = (String) property.getVal();
            }
         }

         // A group with no id is left out of the map, so it can never be treated as orphaned or
         // removed.
         if (groupId == null) {
            log.warn("No ID property found for HBR group. Group: " + groupRef);
         } else {
            // Two groups that report the same id overwrite each other here, so only the later
            // reference is kept and cleaned.
            result.put(groupId, groupRef);
         }
      }

      LogUtil.exiting(log);

      return result;

   }

   @SuppressWarnings("unchecked")
   @Transactional(readOnly = true)
   private List<String> getHmsGroupMoValues() {
      List<String> result = new ArrayList<String>();
      Page moIdsPage = secondaryGroupRepository.readGroupsMoIds(Integer.MAX_VALUE, 0);
      // Only the content of the single returned page is used, copied into a new list.
      result.addAll(moIdsPage.content());
      return result;
   }

   /**
    * Reverts the group to its active image if one can be read, then removes it, waiting for each
    * task in turn. Any exception is logged and the group stays on the server.
    */
   private void cleanUpHbrGroup(ManagedObjectReference groupMoRef) {

      try {
         HbrServerView serverView = hbrServer.getAdminView();
         ReplicationGroup hbrGroup = serverView.createStub(ReplicationGroup.class,
            groupMoRef);
   
         // Retrive the latest image
         ManagedObjectReference imageRef = null;
         // Failing to read the image does not abort the clean-up; imageRef stays null, and the
         // group is removed without a revert.
         try {
            imageRef = hbrGroup.getActiveImage();
         } catch (Exception e) {
            log.warn("Failed getting image for group " + hbrGroup._getRef()
               + " on VR Server " + hbrServer, e);
         }
   
         if (imageRef != null) {
            // Revert to latest image
            ManagedObjectReference revertImageTaskRef = hbrGroup.revertImage(imageRef, null);
            // Waiting here keeps the remove call from starting while the revert task is still
            // running.
            HbrTaskMonitor.waitForHbrTask(serverView, revertImageTaskRef, "Revert image");
         }
         
         // Remove the group
         ManagedObjectReference hbrTaskRef = hbrGroup.remove(false);
         // Waits for the remove task to finish, so the next group is processed only after this one
         // is gone.
         HbrTaskMonitor.waitForHbrTask(serverView, hbrTaskRef, "Remove");
      } catch (Exception e) {
         log.warn("Failed cleaning-up VR group " + groupMoRef
            + " on VR Server " + hbrServer
            + ". Will retry on the next reconnect to the VR Server", e);
      }
   }

}
