/* Stand-in for the replication server's generated API (hms): CountForGroupStatus, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class CountForGroupStatus {
   public long rpoViolationCount;
   public String status;
   public long totalCount;

   public CountForGroupStatus() {
   }

   public CountForGroupStatus(String status, long totalCount, long rpoViolationCount) {
      this.status = status;
      this.totalCount = totalCount;
      this.rpoViolationCount = rpoViolationCount;
   }

   public long getRpoViolationCount() {
      return rpoViolationCount;
   }
   public void setRpoViolationCount(long rpoViolationCount) {
      this.rpoViolationCount = rpoViolationCount;
   }
   public String getStatus() {
      return status;
   }
   public void setStatus(String status) {
      this.status = status;
   }
   public long getTotalCount() {
      return totalCount;
   }
   public void setTotalCount(long totalCount) {
      this.totalCount = totalCount;
   }
}
