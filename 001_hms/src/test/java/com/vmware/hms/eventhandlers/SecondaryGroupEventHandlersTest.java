/*
 * Tests the handlers for secondary-group events. The replication-state handler gets a recording
 * ReplicationSyncManager by reflection and must forward a known state under the primary group's
 * id, or reject an unknown state before forwarding anything. The status conversion is a static
 * method tested directly: it parses the status name and keeps the event's version, or uses
 * UNKNOWN_VERSION when none is given.
 */
package com.vmware.hms.eventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.event.group.SecondaryGroupReplicationStateUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupStatusUpdatedEvent;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.vim.binding.hms.Group;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SecondaryGroupEventHandlersTest {

   /**
    * Records each notification as "moid=state" instead of acting on it, so the tests can compare
    * the exact calls.
    */
   static class RecordingSyncManager extends ReplicationSyncManager {
      final List<String> calls = new ArrayList<>();

      @Override
      public void notifyGroupReplicationStateChanged(String groupMoid, Group.CommonInfo.ReplicationState state) {
         calls.add(groupMoid + "=" + state);
      }
   }

   /**
    * Puts the manager into the handler's private field, since the handler is built with no
    * arguments.
    */
   private static SecondaryGroupReplicationStateUpdatedEventHandler stateHandler(ReplicationSyncManager m)
         throws Exception {
      SecondaryGroupReplicationStateUpdatedEventHandler h = new SecondaryGroupReplicationStateUpdatedEventHandler();
      Field f = SecondaryGroupReplicationStateUpdatedEventHandler.class.getDeclaredField("replicationSyncManager");
      f.setAccessible(true);
      f.set(h, m);
      return h;
   }

   @Test
   void replicationStateReachesTheSyncOfTheLocalPrimaryGroup() throws Exception {
      RecordingSyncManager manager = new RecordingSyncManager();

      // get waits for the returned future, so the call has happened before the assertion.
      stateHandler(manager).handleEvent(new SecondaryGroupReplicationStateUpdatedEvent(
            "GID-1_SECONDARY", 4L, "site-a", "fullsync", null)).get();

      // The event named GID-1_SECONDARY; the sync manager hears of GID-1_PRIMARY, with the state
      // "fullsync" parsed.
      assertEquals(List.of("GID-1_PRIMARY=fullsync"), manager.calls);
   }

   @Test
   void unknownReplicationStateIsRejectedBeforeTheSyncHearsOfIt() throws Exception {
      RecordingSyncManager manager = new RecordingSyncManager();
      SecondaryGroupReplicationStateUpdatedEventHandler h = stateHandler(manager);

      // The exception is thrown by handleEvent itself, not inside the returned future, since no
      // get is called.
      assertThrows(IllegalArgumentException.class, () -> h.handleEvent(
            new SecondaryGroupReplicationStateUpdatedEvent("GID-1_SECONDARY", 4L, "site-a", "warp", null)));
      // Nothing was recorded, so validation happens before the sync manager is called.
      assertTrue(manager.calls.isEmpty());
   }

   @Test
   void statusKeepsTheVersionItWasComputedFor() {
      // The status string is "fullSync" here, unlike the "fullsync" used for the replication
      // state; the version passed is 7.
      VersionedGroupStatus s = SecondaryGroupStatusUpdatedEventHandler.toVersionedStatus(
            new SecondaryGroupStatusUpdatedEvent("GID-1_SECONDARY", 7L, "site-a", null, "fullSync"));

      assertEquals(Group.Status.fullSync, s.getStatus());
      assertEquals(7L, s.getVersion());
   }

   @Test
   void statusWithoutVersionGetsTheUnknownVersion() {
      // A null version maps to UNKNOWN_VERSION instead of failing.
      VersionedGroupStatus s = SecondaryGroupStatusUpdatedEventHandler.toVersionedStatus(
            new SecondaryGroupStatusUpdatedEvent("GID-1_SECONDARY", null, "site-a", null, "sync"));

      assertEquals(VersionedGroupStatus.UNKNOWN_VERSION, s.getVersion());
   }

   @Test
   void unknownStatusIsRejected() {
      // "sideways" is not a Group.Status name, so the conversion throws.
      assertThrows(IllegalArgumentException.class, () -> SecondaryGroupStatusUpdatedEventHandler.toVersionedStatus(
            new SecondaryGroupStatusUpdatedEvent("GID-1_SECONDARY", 1L, "site-a", null, "sideways")));
   }
}
