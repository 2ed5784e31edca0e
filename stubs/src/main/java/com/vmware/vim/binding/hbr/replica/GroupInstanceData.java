/* Stand-in for the replication (HBR) server's generated API: GroupInstanceData, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import java.util.Calendar;

public class GroupInstanceData {
   public String id;
   public long sequenceNumber;
   public Calendar startTime;
   public long transferBytes;
   public long transferSeconds;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public long getSequenceNumber() {
      return sequenceNumber;
   }

   public void setSequenceNumber(long sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public long getTransferBytes() {
      return transferBytes;
   }

   public void setTransferBytes(long transferBytes) {
      this.transferBytes = transferBytes;
   }

   public long getTransferSeconds() {
      return transferSeconds;
   }

   public void setTransferSeconds(long transferSeconds) {
      this.transferSeconds = transferSeconds;
   }
}
