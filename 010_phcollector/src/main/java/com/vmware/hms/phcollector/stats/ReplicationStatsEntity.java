/*
 * Stores, per replication, the two most recent snapshots of cumulative lwd and nfc counters, plus
 * a flag that says whether that pair has been reported yet. Each refresh goes through
 * updateNewStats. If the hbr collection start time is unchanged, the previous newStats moves into
 * oldStats; if it differs, oldStats is cleared. Either way sent is reset, and markAsSent sets it
 * again after reporting. Both embedded snapshots live in one row, so oldStats is remapped onto
 * columns prefixed with old to keep them apart from newStats.
 */
package com.vmware.hms.phcollector.stats;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class ReplicationStatsEntity {

   /**
    * The replication id is the primary key, so there is at most one row per replication.
    */
   @Id
   private String replicationId;
   private long timestamp;
   /**
    * Start of the counter collection period as reported by the server, in milliseconds; a
    * different value on refresh means the counters began again.
    */
   private long hbrCollectionStartTime;

   
   /**
    * Without these overrides, oldStats and newStats would both map to the same default column
    * names.
    */
   @AttributeOverrides({

	   @AttributeOverride(name = "lwdInbound", column = @Column(name = "oldLwdInbound")),
	   @AttributeOverride(name = "lwdOutbound", column = @Column(name = "oldLwdOutbound")),
	   @AttributeOverride(name = "lwdErrors", column = @Column(name = "oldLwdErrors")),
	   @AttributeOverride(name = "nfcInbound", column = @Column(name = "oldNfcInbound")),
	   @AttributeOverride(name = "nfcOutbound", column = @Column(name = "oldNfcOutbound")),
	   @AttributeOverride(name = "nfcErrors", column = @Column(name = "oldNfcErrors"))
   })
   @Embedded
   private NetworkStats oldStats;
	 
   /**
    * Uses the default column names, such as lwdInbound.
    */
   @Embedded
   private NetworkStats newStats;

   @Embeddable
   public static class NetworkStats {
      /**
       * Package-private so the sender can read the counters directly to compute deltas.
       */
      long lwdInbound;
      long lwdOutbound;
      long lwdErrors;

      long nfcInbound;
      long nfcOutbound;
      long nfcErrors;
      
      public NetworkStats() {
         /* required by JPA */
      }
      
      public NetworkStats(long lwdInbound, long lwdOutbound,
         long lwdErrors, long nfcInbound, long nfcOutbound, long nfcErrors) {
         
         this.lwdInbound = lwdInbound;
         this.lwdOutbound = lwdOutbound;
         this.lwdErrors = lwdErrors;
         
         this.nfcInbound = nfcInbound;
         this.nfcOutbound = nfcOutbound;
         this.nfcErrors = nfcErrors;
      }
      
      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append(NetworkStats.class.getSimpleName());
         sb.append('[');
         sb.append("lwdInbound: ").append(lwdInbound);
         sb.append("; lwdOutbound: ").append(lwdOutbound);
         sb.append("; lwdErrors: ").append(lwdErrors);
         sb.append("; nfcInbound: ").append(nfcInbound);
         sb.append("; nfcOutbound: ").append(nfcOutbound);
         sb.append("; nfcErrors: ").append(nfcErrors);
         sb.append(']');
         return sb.toString();
      }
   }

   /**
    * False means newStats has not been reported yet. Like the other non-transient fields it is
    * persisted, so an unsent entity survives a restart.
    */
   boolean sent = false;

   public ReplicationStatsEntity() {
      /* required by JPA */
   }

   public ReplicationStatsEntity(String replicationId, long timestamp, long hbrCollectionStartTime, NetworkStats oldStats, NetworkStats newStats) {
      this.replicationId = replicationId;
      this.timestamp = timestamp;
      this.hbrCollectionStartTime = hbrCollectionStartTime;
      this.oldStats = oldStats;
      this.newStats = newStats;
   }

   public void markAsSent() {
      this.sent = true;
   }

   /**
    * Example: if the stored start is 1000 and the new start is 1000, the previous newStats becomes
    * the baseline; if the new start is 2000, the baseline is dropped and the next report sends the
    * raw counters.
    */
   public void updateNewStats(long newHbrCollectionStartTime, long newTimestamp, NetworkStats stats) {
      if (this.hbrCollectionStartTime == newHbrCollectionStartTime) {
         /* same collection period: previous stats become the baseline */
         this.oldStats = this.newStats;
         this.newStats = stats;
      } else{
         /* collection was restarted: no baseline */
         this.oldStats = null;
         this.newStats = stats;
      }
      this.sent = false;
      // Assigned only after the comparison above, which needs the previous start time.
      this.hbrCollectionStartTime = newHbrCollectionStartTime;
      this.timestamp = newTimestamp;
   }

   public String getReplicationId() {
      return replicationId;
   }
   public long getTimestamp() {
      return timestamp;
   }
   public long getHbrCollectionStartTime() {
      return hbrCollectionStartTime;
   }
   public NetworkStats getOldStats() {
      return oldStats;
   }
   public NetworkStats getNewStats() {
      return newStats;
   }
   public boolean isSent() {
      return sent;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(ReplicationStatsEntity.class.getSimpleName());
      sb.append('[');
      sb.append("replicationId: ").append(replicationId);
      sb.append("; timestamp: ").append(timestamp);
      sb.append("; hbrCollectionStartTime: ").append(hbrCollectionStartTime);
      sb.append("; oldStats: ").append(oldStats);
      sb.append("; newStats: ").append(newStats);
      sb.append("; sent: ").append(sent);
      sb.append(']');
      return sb.toString();
   }
}
