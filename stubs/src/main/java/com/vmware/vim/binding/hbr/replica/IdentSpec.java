/* Stand-in for the replication (HBR) server's generated API: IdentSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class IdentSpec {
   public String id;
   public Location location;

   public IdentSpec() {
   }

   public IdentSpec(String id, Location location) {
      this.id = id;
      this.location = location;
   }

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public Location getLocation() {
      return location;
   }
   public void setLocation(Location location) {
      this.location = location;
   }
}
