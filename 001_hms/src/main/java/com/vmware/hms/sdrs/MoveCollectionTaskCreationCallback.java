/*
 * Creation callback that makes the tracker's entry for a collection follow the outcome of creating
 * that collection's move task.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.sdrs.entities.MoveCollectionRecord;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.task.TaskCreationCallback;
import com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Adds a record for the created move task to the MoveCollectionTracker, and
 * removes the collection's record when task creation fails for any reason
 * other than a move already being in progress.
 */
public class MoveCollectionTaskCreationCallback implements TaskCreationCallback {

   private ReplicaCollectionMoveSpec spec;
   private MoveCollection moveCollection;
   private MoveCollectionTracker moveCollectionTracker;

   public MoveCollectionTaskCreationCallback(ReplicaCollectionMoveSpec spec,
         MoveCollection moveCollection, MoveCollectionTracker moveCollectionTracker) {
      this.spec = spec;
      this.moveCollection = moveCollection;
      this.moveCollectionTracker = moveCollectionTracker;
   }

   @Override
   public void onCreate(ManagedObjectReference task) {
      // The record ties together the move spec, the reference of the newly created task and the
      // collection being moved.
      MoveCollectionRecord record = new MoveCollectionRecord(spec, task, moveCollection);
      moveCollectionTracker.addRecord(record);
   }

   @Override
   public void onCreateFailed(Exception e) {
      // A MoveAlreadyInProgress failure leaves the tracker unchanged. Every other failure drops
      // the entry found by the spec's collection id.
      if (!(e instanceof MoveAlreadyInProgress)) {
         moveCollectionTracker.removeRecord(spec.getCollectionId());
      }
   }
}
