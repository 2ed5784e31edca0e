/* Stand-in for the replication (HBR) server's generated API: RetentionPolicy, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class RetentionPolicy {
   public RetentionPolicy.Tier[] tiers;

   public RetentionPolicy() {
   }

   public RetentionPolicy(RetentionPolicy.Tier[] tiers) {
      this.tiers = tiers;
   }

   public RetentionPolicy.Tier[] getTiers() {
      return tiers;
   }
   public void setTiers(RetentionPolicy.Tier[] tiers) {
      this.tiers = tiers;
   }

   public static class Tier {
      public int granularityMinutes;
      public int numSlots;

      public Tier() {
      }

      public Tier(int granularityMinutes, int numSlots) {
         this.granularityMinutes = granularityMinutes;
         this.numSlots = numSlots;
      }

      public int getGranularityMinutes() {
         return granularityMinutes;
      }
      public void setGranularityMinutes(int granularityMinutes) {
         this.granularityMinutes = granularityMinutes;
      }
      public int getNumSlots() {
         return numSlots;
      }
      public void setNumSlots(int numSlots) {
         this.numSlots = numSlots;
      }
   }
}
