/* Stand-in for the virtualization API binding type vm.FileLayoutEx: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class FileLayoutEx {
   public com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo[] file;
   public com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo[] getFile() { return file; }
   public void setFile(com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo[] file) { this.file = file; }

   public static class FileInfo {
      public int key;
      public String name;
      public String type;
      public long size;
      public int getKey() { return key; }
      public void setKey(int key) { this.key = key; }
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public long getSize() { return size; }
      public void setSize(long size) { this.size = size; }
   }

   /**
    * Only three of the file-type values the real API defines exist here, so naming any other value
    * will not compile.
    */
   public static enum FileType {
      config, dataSetsDiskModeStore, dataSetsVmModeStore;
   }
}
