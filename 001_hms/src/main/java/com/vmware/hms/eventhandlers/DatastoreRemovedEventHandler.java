/*
 * Turns a datastore-removed notification into one secondary-datastore-removed event for each
 * replication group whose replica disks or VM configuration files are on that datastore. Groups
 * are matched by the datastore MoID alone, with no datacenter lookup. The events are logged
 * synchronously before handleEvent returns an already completed future.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.DatastoreRemovedEvent;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.SecondaryDatastoreRemovedEvent;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DatastoreRemovedEventHandler implements AsyncEventHandler<DatastoreRemovedEvent> {

   private static final Logger log = LoggerFactory.getLogger(DatastoreRemovedEventHandler.class);

   @Autowired
   private DiskRepository diskRepository;

   @Autowired
   private SecondaryVirtualMachineRepository hmsVmRepository;

   @Autowired
   private EventService eventService;

   @Transactional
   void processEvent(DatastoreRemovedEvent event) {
      log.info("Handling event : " + event);
      Set<String> affectedGroups = getAffectedGroups(event.getDatastoreMoid());
      for (String group : affectedGroups) {
         logSecondaryDatastoreRemovedEvent(event, group);
      }
   }

   @Override
   public CompletableFuture<Void> handleEvent(DatastoreRemovedEvent event) {
      processEvent(event);
      // Any exception from processEvent reaches the caller directly instead of completing the
      // future exceptionally.
      return CompletableFuture.completedFuture(null);
   }

   private void logSecondaryDatastoreRemovedEvent(DatastoreRemovedEvent event, String group) {
      eventService.logEvent(new SecondaryDatastoreRemovedEvent(group, event.getDatastoreMoid()));
   }

   /**
    * Return a set of the IDs of the affected groups, given the specified datastore MoID.
    */
   private Set<String> getAffectedGroups(String datastore) {
      Set<String> affectedGroups = diskRepository.findGroupsByReplicaDiskDatastore(datastore);
      // The union drops duplicate group ids, so each group is logged once. This adds into the set
      // returned by the disk repository, which must therefore accept additions.
      affectedGroups.addAll(hmsVmRepository.findGroupsByConfigFilesDatastore(datastore));
      return affectedGroups;
   }

}
