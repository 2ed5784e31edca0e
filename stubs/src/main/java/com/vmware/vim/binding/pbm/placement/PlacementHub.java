/* Stand-in for the storage-policy service's generated API: PlacementHub, written from its uses in this project. */
package com.vmware.vim.binding.pbm.placement;

public class PlacementHub {
   public String hubId;
   public String hubType;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      this.hubType = hubType;
      this.hubId = hubId;
   }

   public String getHubId() {
      return hubId;
   }
   public void setHubId(String hubId) {
      this.hubId = hubId;
   }
   public String getHubType() {
      return hubType;
   }
   public void setHubType(String hubType) {
      this.hubType = hubType;
   }
}
