/*
 * Stand-in for one of the replication server API's faults: ObsoleteSequenceFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class ObsoleteSequenceFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private long oldestEventLogSequence;

   public ObsoleteSequenceFault() {
   }

   public ObsoleteSequenceFault(String message, long oldestEventLogSequence) {
      setOriginalMessage(message);
      setMessage(message);
      this.oldestEventLogSequence = oldestEventLogSequence;
   }

   public long getOldestEventLogSequence() {
      return oldestEventLogSequence;
   }

   public void setOldestEventLogSequence(long oldestEventLogSequence) {
      this.oldestEventLogSequence = oldestEventLogSequence;
   }
}
