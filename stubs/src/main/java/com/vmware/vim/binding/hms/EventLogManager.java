/* Stand-in for the replication server's generated API (hms): EventLogManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface EventLogManager extends ManagedObject {
   void pollEvents(String callingSiteUuid, String eventPartitionId, long startSequenceNumber, int maxSize, long timeout, boolean obsoleteSequenceCheck, Future<EventLogManager.EventLog[]> future);
   void pushEvents(String callingSiteUuid, String eventPartitionId, EventLogManager.EventLog[] events, boolean obsoleteSequenceDetected, Future<Void> future);
   void getMaxKnownEventLogSequenceNumber(String callingSiteUuid, String eventPartitionId, Future<Long> future);
   EventLogManager.EventLog[] pollEvents(String callingSiteUuid, String eventPartitionId, long startSequenceNumber, int maxSize, long timeout, boolean obsoleteSequenceCheck) throws ObsoleteSequenceFault;
   void pushEvents(String callingSiteUuid, String eventPartitionId, EventLogManager.EventLog[] events, boolean obsoleteSequenceDetected);
   Long getMaxKnownEventLogSequenceNumber(String callingSiteUuid, String eventPartitionId);

   public static class EventLog {
      public String eventBlob;
      public Long sequenceNumber;
      public String sourceId;
      public String sourceType;
      public Long sourceVersion;
      public Long timestamp;

      public EventLog() {
      }

      public EventLog(Long sequenceNumber, Long timestamp, String sourceType, String sourceId, Long sourceVersion, String eventBlob) {
         this.sequenceNumber = sequenceNumber;
         this.timestamp = timestamp;
         this.sourceType = sourceType;
         this.sourceId = sourceId;
         this.sourceVersion = sourceVersion;
         this.eventBlob = eventBlob;
      }

      public String getEventBlob() {
         return eventBlob;
      }
      public void setEventBlob(String eventBlob) {
         this.eventBlob = eventBlob;
      }
      public Long getSequenceNumber() {
         return sequenceNumber;
      }
      public void setSequenceNumber(Long sequenceNumber) {
         this.sequenceNumber = sequenceNumber;
      }
      public String getSourceId() {
         return sourceId;
      }
      public void setSourceId(String sourceId) {
         this.sourceId = sourceId;
      }
      public String getSourceType() {
         return sourceType;
      }
      public void setSourceType(String sourceType) {
         this.sourceType = sourceType;
      }
      public Long getSourceVersion() {
         return sourceVersion;
      }
      public void setSourceVersion(Long sourceVersion) {
         this.sourceVersion = sourceVersion;
      }
      public Long getTimestamp() {
         return timestamp;
      }
      public void setTimestamp(Long timestamp) {
         this.timestamp = timestamp;
      }
   }
}
