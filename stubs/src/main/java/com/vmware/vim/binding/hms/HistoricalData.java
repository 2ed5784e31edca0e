/* Stand-in for the replication server's generated API (hms): HistoricalData, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class HistoricalData {
   public Long endTime;
   public Long startTime;
   public long value;

   public HistoricalData() {
   }

   public HistoricalData(long value, Long startTime, Long endTime) {
      this.value = value;
      this.startTime = startTime;
      this.endTime = endTime;
   }

   public Long getEndTime() {
      return endTime;
   }
   public void setEndTime(Long endTime) {
      this.endTime = endTime;
   }
   public Long getStartTime() {
      return startTime;
   }
   public void setStartTime(Long startTime) {
      this.startTime = startTime;
   }
   public long getValue() {
      return value;
   }
   public void setValue(long value) {
      this.value = value;
   }
}
