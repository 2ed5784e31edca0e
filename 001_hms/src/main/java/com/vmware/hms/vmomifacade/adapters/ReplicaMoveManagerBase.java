/*
 * Supplies the replica-move-manager managed object, which lists disk collections and move tasks
 * per datastore and starts collection moves. Unlike the other adapters, it builds its reference
 * from a MoRef and a server GUID instead of a ManagedObjectContext. All operations default to
 * throwing NotImplemented except cancelMove, which every subclass must implement.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskCollection;
import com.vmware.vim.binding.hmsdrs.ReplicaMoveManager;
import com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable;
import com.vmware.vim.binding.hmsdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class ReplicaMoveManagerBase extends ManagedObjectImpl implements ReplicaMoveManager {
   protected ReplicaMoveManagerBase(String serverGuid) {
      // The reference combines the ReplicaMoveManager interface, the literal id
      // "replica-move-manager" and the caller's server GUID.
      super(new MoRef(ReplicaMoveManager.class, "replica-move-manager", serverGuid));
   }

   @Override
   public HbrDrmDiskCollection[] queryCollections(String[] datastoreMoIds) {
      throw new NotImplemented();
   }

   /**
    * MoveTaskInfo resolves as a member type inherited from ReplicaMoveManager.
    */
   @Override
   public MoveTaskInfo[] retrieveCurrentMoveTasks(String[] datastoreMoIds) {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove)
         throws InvalidCollection, MoveAlreadyInProgress, DiskNotMovable {
      throw new NotImplemented();
   }

   /**
    * Redeclared abstract, so a concrete subclass cannot be compiled without its own cancelMove.
    */
   @Override
   public abstract boolean cancelMove(String moveID) throws InvalidState;
}
