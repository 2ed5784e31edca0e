/* Stand-in for the replication (HBR) server's generated API: IdentMapping, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class IdentMapping {
   public String currentRdid;
   public String dormantRdid;

   public IdentMapping() {
   }

   public IdentMapping(String currentRdid, String dormantRdid) {
      this.currentRdid = currentRdid;
      this.dormantRdid = dormantRdid;
   }

   public String getCurrentRdid() {
      return currentRdid;
   }
   public void setCurrentRdid(String currentRdid) {
      this.currentRdid = currentRdid;
   }
   public String getDormantRdid() {
      return dormantRdid;
   }
   public void setDormantRdid(String dormantRdid) {
      this.dormantRdid = dormantRdid;
   }
}
