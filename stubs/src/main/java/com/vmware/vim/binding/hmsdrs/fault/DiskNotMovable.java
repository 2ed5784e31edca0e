/*
 * Stand-in for one of the storage-DRS facing API's faults: DiskNotMovable,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hmsdrs.fault;

public class DiskNotMovable extends SdrsFault {
   private static final long serialVersionUID = 1L;

   private String[] nonMovableDisksIds;

   public DiskNotMovable() {
   }

   public DiskNotMovable(String message, String[] nonMovableDisksIds) {
      setOriginalMessage(message);
      setMessage(message);
      this.nonMovableDisksIds = nonMovableDisksIds;
   }

   public String[] getNonMovableDisksIds() {
      return nonMovableDisksIds;
   }

   public void setNonMovableDisksIds(String[] nonMovableDisksIds) {
      this.nonMovableDisksIds = nonMovableDisksIds;
   }
}
