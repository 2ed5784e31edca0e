/* Stand-in for the replication (HBR) server's generated API: ConfigFileImage, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class ConfigFileImage {
   public String baseFileName;
   public String type;

   public String getBaseFileName() {
      return baseFileName;
   }
   public void setBaseFileName(String baseFileName) {
      this.baseFileName = baseFileName;
   }
   public String getType() {
      return type;
   }
   public void setType(String type) {
      this.type = type;
   }
}
