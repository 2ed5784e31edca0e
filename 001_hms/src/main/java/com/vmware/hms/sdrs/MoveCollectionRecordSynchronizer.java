/*
 * On context refresh, registers one tracker record for each stored move entity whose
 * retryOnFailure flag is false. Each record pairs the spec rebuilt from the entity with a Task
 * reference made from the entity's relocation task id. The moveRecordsAdded flag makes the work
 * happen once per instance, even if the context refreshes again. Retrying entities are left to
 * MoveCollectionHandler, which adds its own records.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.sdrs.entities.MoveCollectionRecord;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.util.HmsCollections;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds move collection tracker records for the stored unfinished move tasks
 * which are not retried on failure. The records are added only once.
 */
public class MoveCollectionRecordSynchronizer implements ApplicationListener<ContextRefreshedEvent>, Ordered {

   @Autowired
   private VmMoveRepository vmMoveRepo;

   @Autowired
   private MoveCollectionTracker moveCollectionTracker;

   /**
    * Set after the first pass so that later refresh events return at once.
    */
   private boolean moveRecordsAdded = false;

   @Override
   public int getOrder() {
      // Spring runs ordered listeners with lower values first.
      return 1;
   }

   @Override
   @Transactional(readOnly = true)
   public void onApplicationEvent(ContextRefreshedEvent event) {
      if (moveRecordsAdded) {
         return;
      }
      List<VmMoveEntity> unfinishedMoveTasks = vmMoveRepo.list().stream()
         .filter(vmMoveEntity -> !vmMoveEntity.isRetryOnFailure())
         .collect(Collectors.toList());
      if (HmsCollections.hasElements(unfinishedMoveTasks)) {
         for (VmMoveEntity moveEntity : unfinishedMoveTasks) {
            // The stored relocation task id becomes a Task reference; the record is built without
            // a MoveCollection operation.
            ManagedObjectReference relocationTaskMoref = new MoRef(Task.class, moveEntity.getRelocationTaskId());
            MoveCollectionRecord record = new MoveCollectionRecord(
               VmMoveEntityToSpecConverter.toSpec(moveEntity), relocationTaskMoref);
            moveCollectionTracker.addRecord(record);
         }
      }
      // Set even when no entities matched, so an empty store is not queried again.
      moveRecordsAdded = true;
   }

}
