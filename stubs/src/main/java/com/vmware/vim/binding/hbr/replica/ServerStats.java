/* Stand-in for the replication (HBR) server's generated API: ServerStats, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import java.util.Calendar;

public class ServerStats {
   public NetworkStats lwd;
   public NetworkStats nfc;
   public int numDisksConfigured;
   public int numGroups;
   public int numGroupsAdded;
   public int numGroupsRemoved;
   public Calendar startCounterCollect;

   public NetworkStats getLwd() {
      return lwd;
   }
   public void setLwd(NetworkStats lwd) {
      this.lwd = lwd;
   }
   public NetworkStats getNfc() {
      return nfc;
   }
   public void setNfc(NetworkStats nfc) {
      this.nfc = nfc;
   }
   public int getNumDisksConfigured() {
      return numDisksConfigured;
   }
   public void setNumDisksConfigured(int numDisksConfigured) {
      this.numDisksConfigured = numDisksConfigured;
   }
   public int getNumGroups() {
      return numGroups;
   }
   public void setNumGroups(int numGroups) {
      this.numGroups = numGroups;
   }
   public int getNumGroupsAdded() {
      return numGroupsAdded;
   }
   public void setNumGroupsAdded(int numGroupsAdded) {
      this.numGroupsAdded = numGroupsAdded;
   }
   public int getNumGroupsRemoved() {
      return numGroupsRemoved;
   }
   public void setNumGroupsRemoved(int numGroupsRemoved) {
      this.numGroupsRemoved = numGroupsRemoved;
   }
   public Calendar getStartCounterCollect() {
      return startCounterCollect;
   }
   public void setStartCounterCollect(Calendar startCounterCollect) {
      this.startCounterCollect = startCounterCollect;
   }
}
