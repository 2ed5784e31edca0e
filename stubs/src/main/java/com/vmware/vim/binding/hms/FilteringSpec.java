/* Stand-in for the replication server's generated API (hms): FilteringSpec, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class FilteringSpec {
   public PropertySpec[] filteringProperties;
   public String joiningStrategy;

   public FilteringSpec() {
   }

   public FilteringSpec(String joiningStrategy, PropertySpec[] filteringProperties) {
      this.joiningStrategy = joiningStrategy;
      this.filteringProperties = filteringProperties;
   }

   public PropertySpec[] getFilteringProperties() {
      return filteringProperties;
   }
   public void setFilteringProperties(PropertySpec[] filteringProperties) {
      this.filteringProperties = filteringProperties;
   }
   public String getJoiningStrategy() {
      return joiningStrategy;
   }
   public void setJoiningStrategy(String joiningStrategy) {
      this.joiningStrategy = joiningStrategy;
   }

   public static enum JoiningStrategy {
      OR, AND;
   }
}
