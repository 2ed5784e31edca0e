/*
 * Presents the older hms.sdrs ReplicaMoveManager interface by delegating to the hmsdrs
 * ReplicaMoveManager. Each supported future-based call converts old-typed arguments to new types
 * and forwards the call with a MapperFuture that wraps the caller's future. When the new manager
 * completes, the result is converted back to old types and any fault is translated to its old
 * fault class. The synchronous overloads throw NotImplemented. findCollectionsForGroup fails its
 * future with NotImplemented.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.sdrs.HbrDrmCollectionMoveSpec;
import com.vmware.vim.binding.hms.sdrs.HbrDrmDisk;
import com.vmware.vim.binding.hms.sdrs.HbrDrmDiskBase;
import com.vmware.vim.binding.hms.sdrs.HbrDrmDiskCollection;
import com.vmware.vim.binding.hms.sdrs.HbrDrmDiskMoveSpec;
import com.vmware.vim.binding.hms.sdrs.ImmovableHbrDrmDisk;
import com.vmware.vim.binding.hms.sdrs.ReplicaMoveManager;
import com.vmware.vim.binding.hms.sdrs.fault.CannotMoveAcrossHosts;
import com.vmware.vim.binding.hms.sdrs.fault.DiskNotMovable;
import com.vmware.vim.binding.hms.sdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hms.sdrs.fault.MoveAlreadyInProgress;
import com.vmware.vim.binding.hms.sdrs.fault.MoveCanceled;
import com.vmware.vim.binding.hms.sdrs.fault.SdrsFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.lang.reflect.Array;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldReplicaMoveManagerImpl
      extends ManagedObjectImpl
      implements ReplicaMoveManager
{

   private static Logger LOG = LoggerFactory.getLogger(OldReplicaMoveManagerImpl.class);

   /**
    * Target of every supported call; this class keeps no other state.
    */
   private com.vmware.vim.binding.hmsdrs.ReplicaMoveManager newReplicaMoveManager;

   public OldReplicaMoveManagerImpl(String serverGuid, com.vmware.vim.binding.hmsdrs.ReplicaMoveManager newReplicaMoveManager) {
      // Identifies this object by the old interface type, the fixed id "replica-move-manager-old"
      // and the server guid.
      super(new MoRef(
            com.vmware.vim.binding.hms.sdrs.ReplicaMoveManager.class,
            "replica-move-manager-old",
            serverGuid));
      this.newReplicaMoveManager = newReplicaMoveManager;
   }

   /**
    * A null source stays null rather than becoming an empty array. Otherwise each element is
    * passed through mapper into an array of the same length.
    */
   private static <A,B> B[] mapArray(A[] source, Class<? extends B> targetClass, Function<? super A, ? extends B> mapper) {
      if (source == null) {
         return null;
      } else {
         int size = source.length;
         // Array.newInstance builds an array whose runtime component type is targetClass, for
         // example HbrDrmDiskCollection[] rather than Object[]. That is why the unchecked cast to
         // B[] holds.
         @SuppressWarnings("unchecked")
         B[] result = (B[]) Array.newInstance(targetClass, size);
         for (int i = 0; i < size; i++) {
            result[i] = mapper.apply(source[i]);
         }
         return result;
      }
   }

   /**
    * The array overloads apply the element overload of the same name through a method reference;
    * Java picks that overload from the element parameter type.
    */
   private MoveTaskInfo[] mapNewToOld(com.vmware.vim.binding.hmsdrs.ReplicaMoveManager.MoveTaskInfo[] x) {
      return mapArray(x, MoveTaskInfo.class, this::mapNewToOld);
   }

   private HbrDrmDiskCollection[] mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskCollection[] x) {
      return mapArray(x, HbrDrmDiskCollection.class, this::mapNewToOld);
   }

   private HbrDrmDiskBase[] mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskBase[] disks) {
      return mapArray(disks, HbrDrmDiskBase.class, this::mapNewToOld);
   }

   private HbrDrmDiskMoveSpec[] mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec[] diskSpecs) {
      return mapArray(diskSpecs, HbrDrmDiskMoveSpec.class, this::mapNewToOld);
   }

   private HbrDrmDiskCollection mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskCollection x) {
      // Copies the scalar fields and converts the disks through the array overload, so null disks
      // stay null.
      return new HbrDrmDiskCollection(
            x.getCollectionId(),
            x.getName(),
            x.getPlaceholderVmMoId(),
            mapNewToOld(x.getDisks()));
   }

   private HbrDrmDiskBase mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskBase x) {
      // Only HbrDrmDisk keeps the movable flag and the single-host datastore list.
      // ImmovableHbrDrmDisk and the fallback copy just the five base fields, and any other subtype
      // comes out as a plain HbrDrmDiskBase.
      if (x instanceof com.vmware.vim.binding.hmsdrs.HbrDrmDisk) {
         com.vmware.vim.binding.hmsdrs.HbrDrmDisk y =
               (com.vmware.vim.binding.hmsdrs.HbrDrmDisk)x;
         return new HbrDrmDisk(
               y.getDiskId(),
               y.getCollectionId(),
               y.getName(),
               y.getDatastoreMoId(),
               y.getSpaceRequirement(),
               y.isMovable(),
               y.getDatastoresForSingleHostMove());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.ImmovableHbrDrmDisk) {
         com.vmware.vim.binding.hmsdrs.ImmovableHbrDrmDisk y =
               (com.vmware.vim.binding.hmsdrs.ImmovableHbrDrmDisk)x;
         return new ImmovableHbrDrmDisk(
               y.getDiskId(),
               y.getCollectionId(),
               y.getName(),
               y.getDatastoreMoId(),
               y.getSpaceRequirement());
      } else {
         return new HbrDrmDiskBase(
               x.getDiskId(),
               x.getCollectionId(),
               x.getName(),
               x.getDatastoreMoId(),
               x.getSpaceRequirement());
      }
   }

   private MoveTaskInfo mapNewToOld(com.vmware.vim.binding.hmsdrs.ReplicaMoveManager.MoveTaskInfo x) {
      // The task reference is passed through unchanged; only the move spec needs conversion.
      return new MoveTaskInfo(mapNewToOld(x.getMoveSpec()), x.getTask());
   }

   private HbrDrmCollectionMoveSpec mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec moveSpec) {
      return new HbrDrmCollectionMoveSpec(
            moveSpec.getCollectionId(),
            mapNewToOld(moveSpec.getDiskSpecs()));
   }

   private HbrDrmDiskMoveSpec mapNewToOld(com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec x) {
      return new HbrDrmDiskMoveSpec(
            x.getDiskId(),
            x.getSourceDatastoreMoId(),
            x.getDestinationDatastoreMoId());
   }

   /**
    * Public and static, so it serves callers outside this class as well as MapperFuture. The
    * specific faults are tested before SdrsFault, so a match on a specific type yields that old
    * type rather than the generic one. Only the original message, plus the disk ids or the
    * in-progress task where present, is copied across. Any other exception is logged at debug and
    * returned as is.
    */
   public static Exception mapNewToOld(Exception x) {
      if (x instanceof com.vmware.vim.binding.hmsdrs.fault.CannotMoveAcrossHosts) {
         com.vmware.vim.binding.hmsdrs.fault.CannotMoveAcrossHosts e =
               (com.vmware.vim.binding.hmsdrs.fault.CannotMoveAcrossHosts)x;
         return new CannotMoveAcrossHosts(
               e.getOriginalMessage());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable) {
         com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable e =
               (com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable)x;
         return new DiskNotMovable(
               e.getOriginalMessage(),
               e.getNonMovableDisksIds());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.fault.InvalidCollection) {
         com.vmware.vim.binding.hmsdrs.fault.InvalidCollection e =
               (com.vmware.vim.binding.hmsdrs.fault.InvalidCollection)x;
         return new InvalidCollection(
               e.getOriginalMessage());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress) {
         com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress e =
               (com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress)x;
         return new MoveAlreadyInProgress(
               e.getOriginalMessage(),
               e.getTaskInProgress());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.fault.MoveCanceled) {
         com.vmware.vim.binding.hmsdrs.fault.MoveCanceled e =
               (com.vmware.vim.binding.hmsdrs.fault.MoveCanceled)x;
         return new MoveCanceled(
               e.getOriginalMessage());
      } else if (x instanceof com.vmware.vim.binding.hmsdrs.fault.SdrsFault) {
         com.vmware.vim.binding.hmsdrs.fault.SdrsFault e =
               (com.vmware.vim.binding.hmsdrs.fault.SdrsFault)x;
         return new SdrsFault(
               e.getOriginalMessage());
      } else {
         LOG.debug("skip exception mapping for " + x);
         return x;
      }
   }

   /**
    * A new-typed future that, when completed, also completes the caller's old-typed future f.
    * Results pass through mapper, and faults pass through mapNewToOld.
    */
   private class MapperFuture<A,B> extends BlockingFuture<A> {
      private final Future<B> f;
      private final Function<? super A,? extends B> mapper;
      MapperFuture(Future<B> f, Function<? super A,? extends B> mapper) {
         this.f = f;
         this.mapper = mapper;
      }
      @Override public void set(A ret) {
         // This future records the raw result first; f then receives the converted value.
         super.set(ret);
         f.set(mapper.apply(ret));
      }
      @Override public void setException(Exception fault) {
         super.setException(fault);
         f.setException(mapNewToOld(fault));
      }
   }

   /**
    * Old-to-new conversion exists only for move specs, because moveCollection is the only call
    * that sends structured data to the new manager.
    */
   private com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec mapOldToNew(HbrDrmCollectionMoveSpec x) {
      return new com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec(
               x.getCollectionId(),
               mapOldToNew(x.getDiskSpecs()));
   }

   private com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec[] mapOldToNew(HbrDrmDiskMoveSpec[] diskSpecs) {
      return mapArray(diskSpecs, com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec.class, this::mapOldToNew);
   }

   private com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec mapOldToNew(HbrDrmDiskMoveSpec x) {
      return new com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec(
            x.getDiskId(),
            x.getSourceDatastoreMoId(),
            x.getDestinationDatastoreMoId());
   }

   /**
    * The synchronous overloads are not supported; callers must use the future-based overloads
    * below.
    */
   @Override public HbrDrmDiskCollection[] queryCollections(String[] datastoreMoIds) {
      throw new NotImplemented();
   }

   @Override public MoveTaskInfo[] retrieveCurrentMoveTasks(String[] datastoreMoIds) {
      throw new NotImplemented();
   }

   @Override public ManagedObjectReference moveCollection(HbrDrmCollectionMoveSpec spec, Boolean allowCrossHostMove)
         throws InvalidCollection, MoveAlreadyInProgress, DiskNotMovable, CannotMoveAcrossHosts {
      throw new NotImplemented();
   }

   @Override public HbrDrmDiskCollection[] findCollectionsForGroup(ManagedObjectReference group) {
      throw new NotImplemented();
   }

   @Override public void queryCollections(
         String[] datastoreMoIds,
         Future<HbrDrmDiskCollection[]> f) {
      // The target type Function<HbrDrmDiskCollection[], ...> makes this::mapNewToOld resolve to
      // the collection-array overload.
      newReplicaMoveManager.queryCollections(datastoreMoIds, new MapperFuture<>(f, this::mapNewToOld));
   }

   @Override public void retrieveCurrentMoveTasks(
         String[] datastoreMoIds,
         Future<MoveTaskInfo[]> f) {
      newReplicaMoveManager.retrieveCurrentMoveTasks(datastoreMoIds, new MapperFuture<>(f, this::mapNewToOld));
   }

   @Override public void moveCollection(
         HbrDrmCollectionMoveSpec spec,
         Boolean allowCrossHostMove,
         Future<ManagedObjectReference> f) {
      // Both interfaces return a ManagedObjectReference, so the result mapper is the identity. The
      // MapperFuture is still needed so that faults arrive in their old types.
      newReplicaMoveManager.moveCollection(mapOldToNew(spec), allowCrossHostMove, new MapperFuture<>(f, x -> x));
   }

   @Override public void findCollectionsForGroup(ManagedObjectReference group, Future<HbrDrmDiskCollection[]> f) {
      // Reports the failure through the future instead of throwing, matching how the other
      // future-based calls deliver faults.
      f.setException(new NotImplemented());
   }

}
