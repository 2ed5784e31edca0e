/*
 * Turns a datastore-added notification into one secondary-datastore-added event for each
 * replication group that keeps replica disks or VM configuration files on that datastore. The
 * datastore's parent datacenter is looked up first. Groups are then found by datastore UUID within
 * that datacenter, and for each group an event carrying the group, datastore and datacenter ids is
 * logged. All of this work runs synchronously inside handleEvent.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.DatastoreAddedEvent;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.SecondaryDatastoreAddedEvent;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DatastoreAddedEventHandler implements AsyncEventHandler<DatastoreAddedEvent> {

   private static final Logger log = LoggerFactory.getLogger(DatastoreAddedEventHandler.class);

   @Autowired
   private EventService eventService;

   @Autowired
   private DiskRepository diskRepository;

   @Autowired
   SecondaryVirtualMachineRepository hmsVmRepository;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;


   @Transactional
   void processEvent(DatastoreAddedEvent event) {
      log.info("Handling event : " + event);
      // Resolved before the group query because its value narrows the lookup to one datacenter and
      // is copied into every logged event.
      ManagedObjectReference datacenterRef = datastoreInfoMap.getParentDatacenter(event.getDatastoreMoid());

      Set<String> affectedGroups = getAffectedGroups(event.getDatastoreUuid(), datacenterRef.getValue());
      for (String groupMoid : affectedGroups) {
         logSecondaryDatastoreAddedEvent(event, datacenterRef, groupMoid);
      }
   }

   @Override
   public CompletableFuture<Void> handleEvent(DatastoreAddedEvent event) {
      processEvent(event);
      // The future is already complete when returned, so an exception from processEvent is thrown
      // to the caller rather than carried in the future.
      return CompletableFuture.completedFuture(null);
   }

   private void logSecondaryDatastoreAddedEvent(DatastoreAddedEvent event, ManagedObjectReference datacenterRef, String groupMoid) {
      SecondaryDatastoreAddedEvent replicaDatastoreAdded = new SecondaryDatastoreAddedEvent(groupMoid, event.getDatastoreMoid(), event.getDatastoreUuid(), datacenterRef.getValue());
      eventService.logEvent(replicaDatastoreAdded);
   }

   /**
    * Return a set of the IDs of the affected groups, given the specified datastore UUID
    * and datacenter MoID.
    */
   private Set<String> getAffectedGroups(String datastoreId, String datacenterUuid) {
      Set<String> affectedGroups = diskRepository.findGroupsByReplicaDiskDatastoreUuid(datastoreId, datacenterUuid);
      // Merging into the disk query's set removes duplicates, so a group with both disks and
      // config files on the datastore gets one event. This requires the disk repository's returned
      // set to accept additions.
      affectedGroups.addAll(hmsVmRepository.findGroupsByConfigFilesDatastoreUuid(datastoreId, datacenterUuid));

      return affectedGroups;
   }
}
