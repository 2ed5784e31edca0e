/*
 * Stand-in for one of the virtualization manager API's faults: NoDiskSpace,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class NoDiskSpace extends FileFault {
   private static final long serialVersionUID = 1L;

   private String datastore;

   public NoDiskSpace() {
   }

   public NoDiskSpace(String file, String datastore) {
      setFile(file);
      this.datastore = datastore;
   }

   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }
}
