/*
 * Tests cancelling a MoveCollection built from a spec with no disks and null collaborators. A move
 * can be cancelled only once, and go on a cancelled move throws MoveCanceled.
 */
package com.vmware.hms.sdrs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.hmsdrs.fault.MoveCanceled;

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
      // A second cancel returns false, so the return value tells whether this call changed the
      // state.
      assertFalse(move.cancel());
   }

   @Test
   void aCanceledMoveStopsBeforeAnyWork() {
      MoveCollection move = move();
      move.cancel();

      // No repository or server is set, so reaching any work would fail differently.
      assertThrows(MoveCanceled.class, move::go);
   }
}
