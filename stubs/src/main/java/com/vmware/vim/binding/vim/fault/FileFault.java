/*
 * Stand-in for one of the virtualization manager API's faults: FileFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class FileFault extends VimFault {
   private static final long serialVersionUID = 1L;

   private String file;

   public FileFault() {
   }

   public String getFile() {
      return file;
   }

   public void setFile(String file) {
      this.file = file;
   }
}
