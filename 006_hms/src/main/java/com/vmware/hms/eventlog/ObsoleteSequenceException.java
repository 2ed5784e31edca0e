/*
 * Unchecked exception that carries, alongside its message, the oldest event log sequence number,
 * which is exposed through a getter.
 */
package com.vmware.hms.eventlog;

public class ObsoleteSequenceException extends RuntimeException {
   private final long oldestEventLogSequence;

   public ObsoleteSequenceException(String originalMessage, long oldestEventLogSequence) {
      super(originalMessage);
      this.oldestEventLogSequence = oldestEventLogSequence;
   }

   public long getOldestEventLogSequence() {
      return this.oldestEventLogSequence;
   }
}
