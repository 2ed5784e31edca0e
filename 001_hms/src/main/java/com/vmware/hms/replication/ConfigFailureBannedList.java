/*
 * Limits event posting to at most one per restriction period for each pair of VM managed object id
 * and configuration file name. The constructor turns an hour count given as a string into
 * milliseconds. canPostEvent checks and updates a map from each pair to the time of its last
 * allowed post. Entries are overwritten but never removed, and the map is touched only inside the
 * synchronized canPostEvent, so the check and the record happen together for concurrent callers.
 */
package com.vmware.hms.replication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFailureBannedList {
   // VM configuration replication info to timestamp mapping
   private Map<VmConfigReplicationInfo, Long> bannedList = new HashMap<VmConfigReplicationInfo, Long>();
   private final Long restrictionPeriodMillis;
   private static Logger log = LoggerFactory.getLogger(ConfigFailureBannedList.class);

   public ConfigFailureBannedList(String blackoutPeriod) {
      // Any string Integer.parseInt rejects, null included, leaves this 24-hour default; for
      // example "6" gives 21,600,000 ms.
      int blackoutHours = 24; //24 hours by default
      try {
         blackoutHours = Integer.parseInt(blackoutPeriod);
      } catch (NumberFormatException e) {
         log.warn("Could not parse as int blackoutPeriod property" + blackoutPeriod);
      }
      restrictionPeriodMillis = TimeUnit.HOURS.toMillis(blackoutHours);
   }

   /**
    * Method allows at most 1 post per restriction period per VM/Configuration file name.
    *
    * @return
    *       true - this activity can be posted
    *       false - there was an event posted for this VM - Config file name during the restriction period
    */
   public synchronized boolean canPostEvent(String moId, String configName) {

      long currentTime = System.currentTimeMillis();
      VmConfigReplicationInfo key = new VmConfigReplicationInfo(moId, configName);
      // The test below is strict. After an allowed post at time T with 24 hours, calls up to T +
      // 86,400,000 ms are refused, and the first later call is allowed and restarts the window.
      // Refused calls leave the stored time unchanged, so the window always runs from the last
      // allowed post.
      Long lastBlackoutTime = bannedList.get(key);
      //Allow if first post or the restriction period has passed since the latest post
      if (lastBlackoutTime == null || (currentTime > lastBlackoutTime + restrictionPeriodMillis)) {
         bannedList.put(key, currentTime);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Map key whose equals and hashCode both use both fields, with two nulls in the same field
    * counting as equal.
    */
   private static class VmConfigReplicationInfo {
      private final String vmMoId;
      private final String configName;

      public VmConfigReplicationInfo(String vmMoId, String configName) {
         this.vmMoId = vmMoId;
         this.configName = configName;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result
               + ((configName == null) ? 0 : configName.hashCode());
         result = prime * result + ((vmMoId == null) ? 0 : vmMoId.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         VmConfigReplicationInfo other = (VmConfigReplicationInfo) obj;
         if (configName == null) {
            if (other.configName != null)
               return false;
         } else if (!configName.equals(other.configName))
            return false;
         if (vmMoId == null) {
            if (other.vmMoId != null)
               return false;
         } else if (!vmMoId.equals(other.vmMoId))
            return false;
         return true;
      }
   }
}
