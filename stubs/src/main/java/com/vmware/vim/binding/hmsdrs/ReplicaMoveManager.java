/* Stand-in for the storage-DRS replica-move API of the replication server: ReplicaMoveManager, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable;
import com.vmware.vim.binding.hmsdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicaMoveManager extends ManagedObject {
   HbrDrmDiskCollection[] queryCollections(String[] datastoreMoIds);
   ReplicaMoveManager.MoveTaskInfo[] retrieveCurrentMoveTasks(String[] datastoreMoIds);
   ManagedObjectReference moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove) throws InvalidCollection, MoveAlreadyInProgress, DiskNotMovable;
   boolean cancelMove(String moveID) throws InvalidState;
   void moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove, Future<ManagedObjectReference> f);
   void queryCollections(String[] datastoreMoIds, Future<HbrDrmDiskCollection[]> f);
   /**
    * This async overload only wraps the blocking call, unlike the library, where the request goes
    * out asynchronously: it runs on the caller's thread, completes f before returning, and hands f
    * only RuntimeExceptions.
    */
   default void retrieveCurrentMoveTasks(String[] datastoreMoIds, Future<ReplicaMoveManager.MoveTaskInfo[]> f) {
      try {
         f.set(retrieveCurrentMoveTasks(datastoreMoIds));
      } catch (RuntimeException e) {
         f.setException(e);
      }
   }

   public static class MoveTaskInfo {
      public HbrDrmCollectionMoveSpec moveSpec;
      public ManagedObjectReference task;

      public MoveTaskInfo() {
      }

      public MoveTaskInfo(HbrDrmCollectionMoveSpec moveSpec, ManagedObjectReference task) {
         this.moveSpec = moveSpec;
         this.task = task;
      }

      public HbrDrmCollectionMoveSpec getMoveSpec() {
         return moveSpec;
      }
      public void setMoveSpec(HbrDrmCollectionMoveSpec moveSpec) {
         this.moveSpec = moveSpec;
      }
      public ManagedObjectReference getTask() {
         return task;
      }
      public void setTask(ManagedObjectReference task) {
         this.task = task;
      }
   }
}
