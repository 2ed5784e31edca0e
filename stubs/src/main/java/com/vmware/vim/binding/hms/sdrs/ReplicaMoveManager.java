/* Stand-in for the replication server's generated API (hms): ReplicaMoveManager, written from its uses in this project. */
package com.vmware.vim.binding.hms.sdrs;

import com.vmware.vim.binding.hms.sdrs.fault.CannotMoveAcrossHosts;
import com.vmware.vim.binding.hms.sdrs.fault.DiskNotMovable;
import com.vmware.vim.binding.hms.sdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hms.sdrs.fault.MoveAlreadyInProgress;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicaMoveManager extends ManagedObject {
   HbrDrmDiskCollection[] queryCollections(String[] datastoreMoIds);
   ReplicaMoveManager.MoveTaskInfo[] retrieveCurrentMoveTasks(String[] datastoreMoIds);
   ManagedObjectReference moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove) throws InvalidCollection, MoveAlreadyInProgress, DiskNotMovable, CannotMoveAcrossHosts;
   HbrDrmDiskCollection[] findCollectionsForGroup(ManagedObjectReference group);
   void queryCollections(String[] datastoreMoIds, Future<HbrDrmDiskCollection[]> f);
   void retrieveCurrentMoveTasks(String[] datastoreMoIds, Future<ReplicaMoveManager.MoveTaskInfo[]> f);
   void moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove, Future<ManagedObjectReference> f);
   void findCollectionsForGroup(ManagedObjectReference group, Future<HbrDrmDiskCollection[]> f);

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
