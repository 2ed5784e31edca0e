/*
 * Writes one group's moid and name into whichever known fault type it is given, so faults raised
 * for a group carry that group's identity. The moid is read once from the reference at
 * construction. ImageAlreadyExistsFault instead receives the whole reference. Exceptions of any
 * other type pass through unchanged.
 */
package com.vmware.hms.util;

import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyTestRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.NoInstanceAvailableFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestCleanupFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestRecoveryFault;
import com.vmware.vim.binding.hms.fault.replication.ReplicationDiskMismatch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The class to populate Group name and MOID depending on the type of the exception.
 */
public class ExceptionGroupInfoBuilder implements ExceptionBuilder {
   /**
    * Kept whole for ImageAlreadyExistsFault, which takes the reference rather than a moid and
    * name.
    */
   private final ManagedObjectReference groupMoRef;
   private final String groupMoid;
   private final String groupName;

   public ExceptionGroupInfoBuilder(ManagedObjectReference groupMoRef, String groupName) {
      this.groupMoRef = groupMoRef;
      // A null groupMoRef throws NullPointerException here, so a built instance always holds the
      // reference's moid.
      this.groupMoid = groupMoRef.getValue();
      this.groupName = groupName;
   }

   /**
    * Changes the caller's exception object and returns nothing. A null or unlisted exception
    * matches no branch and is left as is.
    */
   @Override
   public void populateFields(Exception e) {
      // Only the first matching instanceof branch runs, so at most one fault type's setters are
      // applied.
      if (e instanceof NoInstanceAvailableFault) {
         ((NoInstanceAvailableFault) e).setGroupMoId(groupMoid);
         ((NoInstanceAvailableFault) e).setGroupName(groupName);
      } else if (e instanceof AlreadyRecoveredFault) {
         ((AlreadyRecoveredFault) e).setGroupMoId(groupMoid);
         ((AlreadyRecoveredFault) e).setGroupName(groupName);
      } else if (e instanceof OngoingRecoveryFault) {
         ((OngoingRecoveryFault) e).setGroupMoId(groupMoid);
         ((OngoingRecoveryFault) e).setGroupName(groupName);
      } else if (e instanceof OngoingTestRecoveryFault) {
         ((OngoingTestRecoveryFault) e).setGroupMoId(groupMoid);
         ((OngoingTestRecoveryFault) e).setGroupName(groupName);
      } else if (e instanceof AlreadyTestRecoveredFault) {
         ((AlreadyTestRecoveredFault) e).setGroupMoId(groupMoid);
         ((AlreadyTestRecoveredFault) e).setGroupName(groupName);
      } else if (e instanceof OngoingTestCleanupFault) {
         ((OngoingTestCleanupFault) e).setGroupMoId(groupMoid);
         ((OngoingTestCleanupFault) e).setGroupName(groupName);
      } else if (e instanceof ImageAlreadyExistsFault) {
         ((ImageAlreadyExistsFault) e).setGroup(groupMoRef);
      } else if (e instanceof ReplicationDiskMismatch) {
         ((ReplicationDiskMismatch) e).setGroupMoId(groupMoid);
         ((ReplicationDiskMismatch) e).setGroupName(groupName);
      }
   }
}
