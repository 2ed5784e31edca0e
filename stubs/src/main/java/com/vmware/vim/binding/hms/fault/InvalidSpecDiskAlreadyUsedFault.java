/*
 * Stand-in for one of the replication server API's faults: InvalidSpecDiskAlreadyUsedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecDiskAlreadyUsedFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private String datastoreMoId;
   private String path;
   private String fileName;

   public InvalidSpecDiskAlreadyUsedFault() {
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }
}
