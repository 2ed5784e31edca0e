package com.vmware.hms.sdrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hmsdrs.fault.MoveCanceled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class MoveCollectionTest {

   private static MoveCollection move() {
      ReplicaCollectionMoveSpec spec = new ReplicaCollectionMoveSpec("VM-1", new ReplicaDiskMoveSpec[0]);
      return new MoveCollection(spec, null, true, true, null);
   }

   @Test
   void aMoveIsCanceledOnce() {
      MoveCollection move = move();

      assertFalse(move.isCanceled());
      assertTrue(move.cancel());
      assertTrue(move.isCanceled());
      assertFalse(move.cancel());
   }

   @Test
   void aCanceledMoveStopsBeforeAnyWork() {
      MoveCollection move = move();
      move.cancel();

      // No repository or server is set, so reaching any work would fail differently.
      assertThrows(MoveCanceled.class, move::go);
   }

   @Test
   void theConfigFilesAreMovedUnderTheIdentOfTheVm() throws Exception {
      ReplicaCollectionMoveSpec spec = new ReplicaCollectionMoveSpec("VM-1", new ReplicaDiskMoveSpec[] {
            new ReplicaDiskMoveSpec("CFGFILES-DISK-ID", "datastore-1", null, null, "datastore-2", null, null),
            new ReplicaDiskMoveSpec("disk-1", "datastore-1", null, null, "datastore-2", null, null) });
      MoveCollection move = new MoveCollection(spec, null, true, true, null);
      Field datastores = MoveCollection.class.getDeclaredField("datastoreInfoMap");
      datastores.setAccessible(true);
      datastores.set(move, Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DatastoreInfoMap.class}, (p, m, a) -> "uuid-2"));
      Method build = MoveCollection.class.getDeclaredMethod("buildIdentSpecs", String.class);
      build.setAccessible(true);

      IdentSpec[] idents = (IdentSpec[]) build.invoke(move, "vm-ident-1");

      assertEquals("vm-ident-1", idents[0].getId());
      assertEquals("disk-1", idents[1].getId());
   }
}
