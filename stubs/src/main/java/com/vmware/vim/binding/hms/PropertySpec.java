/* Stand-in for the replication server's generated API (hms): PropertySpec, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class PropertySpec {
   public String key;
   public String matchingStrategy;
   public String value;

   public PropertySpec() {
   }

   public PropertySpec(String key, String value, String matchingStrategy) {
      this.key = key;
      this.value = value;
      this.matchingStrategy = matchingStrategy;
   }

   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getMatchingStrategy() {
      return matchingStrategy;
   }
   public void setMatchingStrategy(String matchingStrategy) {
      this.matchingStrategy = matchingStrategy;
   }
   public String getValue() {
      return value;
   }
   public void setValue(String value) {
      this.value = value;
   }

   public static enum MatchingStrategy {
      LIKE, EXACT;
   }
}
