/*
 * Stand-in for one of the replication server API's faults: FileSearchFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class FileSearchFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String fileName;
   private String searchPath;

   public FileSearchFault() {
   }

   public FileSearchFault(String message, String fileName, String searchPath) {
      setOriginalMessage(message);
      setMessage(message);
      this.fileName = fileName;
      this.searchPath = searchPath;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getSearchPath() {
      return searchPath;
   }

   public void setSearchPath(String searchPath) {
      this.searchPath = searchPath;
   }
}
