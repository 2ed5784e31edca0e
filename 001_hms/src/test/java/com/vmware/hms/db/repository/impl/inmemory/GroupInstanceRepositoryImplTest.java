/*
 * Tests the in-memory group-instance store, which keeps the instances of each group id as a set
 * that every update replaces. The tests check which instance counts as latest, lookups by id, the
 * empty state, and that groups do not affect each other.
 */
package com.vmware.hms.db.repository.impl.inmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.entities.GroupInstanceEntity;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class GroupInstanceRepositoryImplTest {

   /**
    * JUnit Jupiter makes a new test instance per test method by default, so each test starts with
    * an empty repository.
    */
   private final GroupInstanceRepositoryImpl repository = new GroupInstanceRepositoryImpl();

   /**
    * Only the id and start time vary; the start time is passed in two constructor positions, and
    * the group id is always GID-1.
    */
   private static GroupInstanceEntity instance(String id, long startTime) {
      return new GroupInstanceEntity(id, startTime, 0, 0, "hbr-" + id, Collections.emptyList(),
            UUID.randomUUID(), "hbr-group-instance-" + id, "GID-1", startTime, null);
   }

   @Test
   void latestInstanceIsTheOneStartedLast() {
      // The array is out of start-time order, so the latest instance must be found by start time,
      // not by position.
      repository.updateAllGroupInstances("GID-1",
            new GroupInstanceEntity[] { instance("b", 2000), instance("c", 3000), instance("a", 1000) });

      assertEquals("c", repository.getLatestGroupInstance("GID-1").getId());
      // The creation time comes back as a calendar whose millis equal the latest start time, 3000.
      assertEquals(3000, repository.getLastGroupInstanceCreationTime("GID-1").getTimeInMillis());
      // "a" comes first: it has the earliest start time and the smallest id, although the array
      // put it last.
      assertEquals("a", repository.findAllByGroupMoId("GID-1")[0].getId());
      assertEquals("b", repository.findById("GID-1", "b").getId());
      assertNull(repository.findById("GID-1", "x"));
   }

   @Test
   void updateReplacesAllInstancesOfTheGroup() {
      repository.updateAllGroupInstances("GID-1", new GroupInstanceEntity[] { instance("a", 1000) });
      // The second update wins even though "b" started earlier (500 against 1000), so updates
      // replace the set rather than keep the newest instance.
      repository.updateAllGroupInstances("GID-1", new GroupInstanceEntity[] { instance("b", 500) });

      assertEquals(1, repository.findAllByGroupMoId("GID-1").length);
      assertNull(repository.findById("GID-1", "a"));

      // An empty array leaves the group with no instances: the lookups give null and the listing
      // gives an empty array, not null.
      repository.updateAllGroupInstances("GID-1", new GroupInstanceEntity[0]);
      assertFalse(repository.hasGroupInstances("GID-1"));
      assertNull(repository.getLatestGroupInstance("GID-1"));
      assertNull(repository.getLastGroupInstanceCreationTime("GID-1"));
      assertEquals(0, repository.findAllByGroupMoId("GID-1").length);
   }

   @Test
   void groupsAreKeptApart() {
      repository.updateAllGroupInstances("GID-1", new GroupInstanceEntity[] { instance("a", 1000) });
      repository.updateAllGroupInstances("GID-2", new GroupInstanceEntity[] { instance("b", 2000) });

      // Removal goes by group id and leaves GID-1 in place.
      repository.removeByGroupMoId("GID-2");
      assertTrue(repository.hasGroupInstances("GID-1"));
      assertFalse(repository.hasGroupInstances("GID-2"));
   }
}
