/* Stand-in for the virtualization API binding type host.VsanInternalSystem: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface VsanInternalSystem extends com.vmware.vim.binding.vmodl.ManagedObject {
   String queryCmmds(com.vmware.vim.binding.vim.host.VsanInternalSystem.CmmdsQuery[] queries);
   String getVsanObjExtAttrs(String[] uuids);

   public static class CmmdsQuery {
      public String type;
      public String uuid;
      public String owner;
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getOwner() { return owner; }
      public void setOwner(String owner) { this.owner = owner; }
   }
}
