/* Stand-in for the replication server's generated API (hms): SortingSpec, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class SortingSpec {
   public String key;
   public String order;

   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getOrder() {
      return order;
   }
   public void setOrder(String order) {
      this.order = order;
   }
}
