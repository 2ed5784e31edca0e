/*
 * Keeps a fixed-size ring buffer of recent LWD traffic samples per group in a concurrent map and
 * holds each group's running average for the load balancer to read.
 */
package com.vmware.hms.hbr.loadbalancer;

import com.vmware.hms.db.entities.SecondaryGroupEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.LongStream;

import org.springframework.beans.factory.annotation.Value;

public class LwdTrafficStorage {

   /**
    * Ring buffer of samples; avgTraffic is recomputed on every add, so reads never scan the array.
    */
   private static class GroupTrafficRecord {

      private double avgTraffic;
      private long[] groupTrafficRecords;
      private int arrayIndex;
      private int numRecords;


      private GroupTrafficRecord(double avgTraffic, long[] groupTrafficRecords) {
         this.avgTraffic = avgTraffic;
         this.groupTrafficRecords = groupTrafficRecords;
      }

      /**
       * Writes at arrayIndex, wraps to 0 at the end, and averages only the filled slots: with
       * capacity 3, adding 5 and 7 gives 6, and then adding 9 and 11 overwrites slot 0 to leave
       * [11,7,9] with an average of 9.
       */
      public void addTrafficRecord(long lwdTraffic) {
         this.groupTrafficRecords[arrayIndex++] = lwdTraffic;
         arrayIndex = arrayIndex == groupTrafficRecords.length ? 0 : arrayIndex;
         numRecords = numRecords < groupTrafficRecords.length ? numRecords + 1 : numRecords;
         avgTraffic = LongStream.of(groupTrafficRecords).limit(numRecords).average().orElse(0);
      }
   }

   @Value("${hbr-loadbalancer-history-depth-mins:2880}")
   private int loadbalancerHistoryDepthMins;

   private Map<String, GroupTrafficRecord> groupLwdTrafficMap = new ConcurrentHashMap<>();

   /**
    * Adds a traffic record for the given group and updates its average traffic.
    *
    * @param groupEntity group that produced traffic
    * @param lwdTraffic amount of traffic
    */
   public void addLwdTrafficRecord(SecondaryGroupEntity groupEntity, long lwdTraffic) {
      // The capacity is fixed on the first sample as ceil(history minutes / RPO): 2880 with an RPO
      // of 15 gives 192 slots; later RPO changes apply only after removeGroupTraffic.
      GroupTrafficRecord record = groupLwdTrafficMap.computeIfAbsent(
            groupEntity.getMoValue(),
            gid -> new GroupTrafficRecord(0,
                                          new long[(int) Math.ceil(loadbalancerHistoryDepthMins * 1.0 / groupEntity.getRpo())]));

      record.addTrafficRecord(lwdTraffic);
   }

   /**
    * Return current average traffic for a specified group
    *
    * @param groupId group ID
    * @return average traffic for provided group
    */
   public double getAverageLwdTraffic(String groupId) {
      // Groups with no samples report 0, so they count as carrying no traffic.
      GroupTrafficRecord groupTrafficRecord = groupLwdTrafficMap.get(groupId);
      if (groupTrafficRecord != null) {
         return  groupTrafficRecord.avgTraffic;
      }
      return 0;
   }

   public void removeGroupTraffic(String groupId) {
      groupLwdTrafficMap.remove(groupId);
   }
}
