/*
 * Exercises the GroupMoRef helpers that move a group moid or reference from one side to the other,
 * and its check that a reference names a group type at all.
 */
package com.vmware.hms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.jupiter.api.Test;

/** A group has one moid per side: "<id>_PRIMARY" at the source, "<id>_SECONDARY" at the target. */
class GroupMoRefTest {

   @Test
   void remoteMoidSwapsTheSideSuffix() {
      assertEquals("GID-1_SECONDARY", GroupMoRef.toRemoteMoid("GID-1_PRIMARY"));
      assertEquals("GID-1_PRIMARY", GroupMoRef.toRemoteMoid("GID-1_SECONDARY"));
      // A moid with neither suffix comes back unchanged.
      assertEquals("GID-1", GroupMoRef.toRemoteMoid("GID-1"));
   }

   @Test
   void sideIdsAreMadeFromEitherSide() {
      assertEquals("GID-1_PRIMARY", GroupMoRef.toPrimaryMoId("GID-1_SECONDARY"));
      // toPrimaryMoId replaces the other side's suffix, while toSecondaryMoId appends one to a
      // bare id; toId picks the side by GroupType, and COMMON leaves a bare id bare.
      assertEquals("GID-1_SECONDARY", GroupMoRef.toSecondaryMoId("GID-1"));
      assertEquals("GID-1_SECONDARY", GroupMoRef.toId("GID-1_PRIMARY", GroupMoRef.GroupType.SECONDARY));
      assertEquals("GID-1", GroupMoRef.toId("GID-1", GroupMoRef.GroupType.COMMON));
   }

   @Test
   void remoteRefKeepsTypeAndServer() {
      ManagedObjectReference local = new MoRef<>(PrimaryGroup.class, "GID-1_PRIMARY", "guid-1");

      // Only the value changes: GID-1_PRIMARY at server guid-1 becomes GID-1_SECONDARY, still at
      // guid-1 and still with the PrimaryGroup type.
      ManagedObjectReference remote = GroupMoRef.toRemoteRef(local);

      assertEquals(local.getType(), remote.getType());
      assertEquals("GID-1_SECONDARY", remote.getValue());
      assertEquals("guid-1", remote.getServerGuid());
   }

   @Test
   void onlyGroupTypesAreGroupRefs() {
      // The vmodl type name of Group is HmsGroup, not Group, so a ref built from Group.class
      // carries that name.
      assertEquals("HmsGroup", MoRef.getVmodlTypeName(Group.class));
      assertTrue(GroupMoRef.isGroupRef(new MoRef<>(Group.class, "GID-1")));
      ManagedObjectReference vm = new MoRef<>(VirtualMachine.class, "vm-1");
      assertFalse(GroupMoRef.isGroupRef(vm));
      // toRemoteRef refuses a reference that is not a group, such as this virtual machine, with
      // IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> GroupMoRef.toRemoteRef(vm));
   }
}
