/* Stand-in for the replication server's generated API (hms): ConfigFileImage, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class ConfigFileImage {
   public DatastorePath filePath;
   public String type;

   public ConfigFileImage() {
   }

   public ConfigFileImage(String type, DatastorePath filePath) {
      this.type = type;
      this.filePath = filePath;
   }

   public DatastorePath getFilePath() {
      return filePath;
   }
   public void setFilePath(DatastorePath filePath) {
      this.filePath = filePath;
   }
   public String getType() {
      return type;
   }
   public void setType(String type) {
      this.type = type;
   }

   public static enum FileType {
      config;
   }
}
