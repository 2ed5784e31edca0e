/*
 * Tests the per-group history of LWD traffic samples, whose length is the history depth divided by
 * the group's RPO. Samples are averaged over those actually taken, the oldest is dropped when the
 * history is full, and a removed or unknown group averages to zero.
 */
package com.vmware.hms.hbr.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.hms.db.entities.SecondaryGroupEntity;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LwdTrafficStorageTest {

   private LwdTrafficStorage storage;
   private SecondaryGroupEntity group;

   @BeforeEach
   void setUp() throws Exception {
      storage = new LwdTrafficStorage();
      // The depth field is private and has no setter, so it is set by reflection before any sample
      // is added.
      Field depth = LwdTrafficStorage.class.getDeclaredField("loadbalancerHistoryDepthMins");
      depth.setAccessible(true);
      // 60 minutes of history at an RPO of 20 minutes keeps the last 3 samples.
      depth.setInt(storage, 60);
      group = new SecondaryGroupEntity();
      group.setMoValue("GID-1_SECONDARY");
      group.setRpo(20);
   }

   @Test
   void averageCoversOnlyTheSamplesTaken() {
      storage.addLwdTrafficRecord(group, 10);
      storage.addLwdTrafficRecord(group, 20);

      // (10 + 20) / 2 = 15: the average divides by the two samples taken, not by the three-sample
      // capacity.
      assertEquals(15.0, storage.getAverageLwdTraffic("GID-1_SECONDARY"), 0.0001);
   }

   @Test
   void oldestSampleDropsOutOnceTheHistoryIsFull() {
      for (long traffic : new long[] {10, 20, 30, 40}) {
         storage.addLwdTrafficRecord(group, traffic);
      }

      // The fourth sample pushes out 10, leaving 20, 30 and 40, whose average is 30.
      assertEquals(30.0, storage.getAverageLwdTraffic("GID-1_SECONDARY"), 0.0001);
   }

   @Test
   void unknownOrRemovedGroupHasNoTraffic() {
      storage.addLwdTrafficRecord(group, 50);
      storage.removeGroupTraffic("GID-1_SECONDARY");

      // Both a removed group and one never seen give 0.0 rather than an exception.
      assertEquals(0.0, storage.getAverageLwdTraffic("GID-1_SECONDARY"), 0.0001);
      assertEquals(0.0, storage.getAverageLwdTraffic("GID-2_SECONDARY"), 0.0001);
   }
}
