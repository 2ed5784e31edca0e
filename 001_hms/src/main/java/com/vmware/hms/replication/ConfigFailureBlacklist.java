/*
 * Limits how often an event may be posted for each pair of VM managed-object id and config name.
 * The first call for a pair is allowed. Later calls for that pair are refused until the blackout
 * period has passed since the last allowed call. The period is read in hours from a string and
 * falls back to 24 when the string does not parse. All state is one map, and access to it is
 * serialized by the synchronized method.
 */
package com.vmware.hms.replication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFailureBlacklist {

   private final Long blackoutPeriodMillis;
   /**
    * Holds, for each pair, the epoch-millisecond time of the last call that returned true.
    */
   private Map<VmConfigReplicationInfo, Long> blacklist = new HashMap<>();
   private static Logger log = LoggerFactory.getLogger(ConfigFailureBlacklist.class);

   public ConfigFailureBlacklist(String blackoutPeriod) {
      // Used when the string does not parse; Integer.parseInt also throws NumberFormatException
      // for null, so null gives 24 as well.
      int blackoutHours = 24;
      try {
         blackoutHours = Integer.parseInt(blackoutPeriod);
      } catch( NumberFormatException e ) {
         log.warn("Could not parse as int blackoutPeriod property" + blackoutPeriod);
      }
      // For example, "6" gives 6 * 3,600,000 = 21,600,000 ms.
      blackoutPeriodMillis = TimeUnit.HOURS.toMillis(blackoutHours);
   }

   public synchronized boolean canPostEvent(String moId, String configName) {
      long currentTime = System.currentTimeMillis();
      VmConfigReplicationInfo key = new VmConfigReplicationInfo(moId, configName);
      Long lastBlackoutTime = blacklist.get(key);
      // The bound is inclusive: with 24 hours, a call exactly 24 hours after the last allowed one
      // is still refused. A refused call does not touch the stored time, so the window does not
      // slide forward.
      if( lastBlackoutTime != null && currentTime <= (lastBlackoutTime + blackoutPeriodMillis) ) {
         return false;
      }

      // The time is recorded only when the call is allowed, which restarts the window.
      blacklist.put(key, currentTime);
      return true;
   }

   /**
    * Map key compared by both fields; null fields are allowed and count as equal to each other.
    */
   private static class VmConfigReplicationInfo {

      private final String vmMoId;
      private final String configName;

      public VmConfigReplicationInfo(String vmMoId, String configName) {
         super();
         this.vmMoId = vmMoId;
         this.configName = configName;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((configName == null) ? 0 : configName.hashCode());
         result = prime * result + ((vmMoId == null) ? 0 : vmMoId.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if( this == obj )
            return true;
         if( obj == null )
            return false;
         if( getClass() != obj.getClass() )
            return false;
         VmConfigReplicationInfo other = (VmConfigReplicationInfo) obj;
         if( configName == null ) {
            if( other.configName != null )
               return false;
         } else if( !configName.equals(other.configName) )
            return false;
         if( vmMoId == null ) {
            if( other.vmMoId != null )
               return false;
         } else if( !vmMoId.equals(other.vmMoId) )
            return false;
         return true;
      }

   }

}
