/* Stand-in for the replication server's generated API (hms): ProgressInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class ProgressInfo {
   public long bytesToTransfer;
   public long bytesTransferred;
   public Long checksumComparedBytes;
   public Long checksumTotalBytes;
   public int progress;

   public long getBytesToTransfer() {
      return bytesToTransfer;
   }
   public void setBytesToTransfer(long bytesToTransfer) {
      this.bytesToTransfer = bytesToTransfer;
   }
   public long getBytesTransferred() {
      return bytesTransferred;
   }
   public void setBytesTransferred(long bytesTransferred) {
      this.bytesTransferred = bytesTransferred;
   }
   public Long getChecksumComparedBytes() {
      return checksumComparedBytes;
   }
   public void setChecksumComparedBytes(Long checksumComparedBytes) {
      this.checksumComparedBytes = checksumComparedBytes;
   }
   public Long getChecksumTotalBytes() {
      return checksumTotalBytes;
   }
   public void setChecksumTotalBytes(Long checksumTotalBytes) {
      this.checksumTotalBytes = checksumTotalBytes;
   }
   public int getProgress() {
      return progress;
   }
   public void setProgress(int progress) {
      this.progress = progress;
   }
}
