/* Stand-in for the replication server's generated API (hms): GroupStats, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import java.util.Calendar;

public class GroupStats {
   public Calendar collectionStartTime;
   public int groupErrorCount;
   public int imagesCreatedCount;
   public int instancesAbortedCount;
   public int instancesCompletedCount;
   public NetworkStats lwd;
   public NetworkStats lwdInProgress;
   public NetworkStats nfc;
   public NetworkStats nfcInProgress;
   public int numDisksConfigured;

   public Calendar getCollectionStartTime() {
      return collectionStartTime;
   }
   public void setCollectionStartTime(Calendar collectionStartTime) {
      this.collectionStartTime = collectionStartTime;
   }
   public int getGroupErrorCount() {
      return groupErrorCount;
   }
   public void setGroupErrorCount(int groupErrorCount) {
      this.groupErrorCount = groupErrorCount;
   }
   public int getImagesCreatedCount() {
      return imagesCreatedCount;
   }
   public void setImagesCreatedCount(int imagesCreatedCount) {
      this.imagesCreatedCount = imagesCreatedCount;
   }
   public int getInstancesAbortedCount() {
      return instancesAbortedCount;
   }
   public void setInstancesAbortedCount(int instancesAbortedCount) {
      this.instancesAbortedCount = instancesAbortedCount;
   }
   public int getInstancesCompletedCount() {
      return instancesCompletedCount;
   }
   public void setInstancesCompletedCount(int instancesCompletedCount) {
      this.instancesCompletedCount = instancesCompletedCount;
   }
   public NetworkStats getLwd() {
      return lwd;
   }
   public void setLwd(NetworkStats lwd) {
      this.lwd = lwd;
   }
   public NetworkStats getLwdInProgress() {
      return lwdInProgress;
   }
   public void setLwdInProgress(NetworkStats lwdInProgress) {
      this.lwdInProgress = lwdInProgress;
   }
   public NetworkStats getNfc() {
      return nfc;
   }
   public void setNfc(NetworkStats nfc) {
      this.nfc = nfc;
   }
   public NetworkStats getNfcInProgress() {
      return nfcInProgress;
   }
   public void setNfcInProgress(NetworkStats nfcInProgress) {
      this.nfcInProgress = nfcInProgress;
   }
   public int getNumDisksConfigured() {
      return numDisksConfigured;
   }
   public void setNumDisksConfigured(int numDisksConfigured) {
      this.numDisksConfigured = numDisksConfigured;
   }
}
