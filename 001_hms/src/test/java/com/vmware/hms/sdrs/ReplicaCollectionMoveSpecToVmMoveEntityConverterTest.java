/*
 * Tests converting a ReplicaCollectionMoveSpec into a VmMoveEntity. The VM, group and task ids and
 * the scale-out flag are copied, each disk spec becomes a disk record linked back to the entity,
 * and a null spec gives null.
 */
package com.vmware.hms.sdrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.sdrs.entities.VmMoveEntity;

import org.junit.jupiter.api.Test;

class ReplicaCollectionMoveSpecToVmMoveEntityConverterTest {

   @Test
   void theMoveRecordKeepsEveryDiskWithItsDatastores() {
      // The source datastore is the second argument (ds-1) and the destination datastore the fifth
      // (ds-2), as the assertions below read them back.
      ReplicaDiskMoveSpec disk = new ReplicaDiskMoveSpec("RDID-1", "ds-1", "vm-a", null, "ds-2", "vm-a", null);
      ReplicaCollectionMoveSpec spec = new ReplicaCollectionMoveSpec("VM-3", new ReplicaDiskMoveSpec[] {disk});

      // Of the two booleans, the first (true) is the one read back by isScaleOut.
      VmMoveEntity entity = ReplicaCollectionMoveSpecToVmMoveEntityConverter.fromSpec(spec, "GID-3_SECONDARY",
            true, false, "task-9");

      assertEquals("VM-3", entity.getVmMoId());
      assertEquals("GID-3_SECONDARY", entity.getGroupMoId());
      assertEquals("task-9", entity.getRelocationTaskId());
      assertTrue(entity.isScaleOut());
      assertEquals(1, entity.getDrmDisks().size());
      assertEquals("ds-1", entity.getDrmDisks().get(0).getSourceDatastoreMoId());
      assertEquals("ds-2", entity.getDrmDisks().get(0).getDestinationDatastoreMoId());
      // Each disk record points back to the entity that owns it.
      assertSame(entity, entity.getDrmDisks().get(0).getVmMoveEntity());
   }

   @Test
   void noSpecGivesNoRecord() {
      assertNull(ReplicaCollectionMoveSpecToVmMoveEntityConverter.fromSpec(null, "GID-3", false, false, "task-9"));
   }
}
