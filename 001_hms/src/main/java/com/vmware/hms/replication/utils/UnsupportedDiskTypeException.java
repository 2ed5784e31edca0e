/*
 * Unchecked exception that records the device key and virtual disk type of a rejected disk, so a
 * handler can see which disk failed and why, without parsing the message.
 */
package com.vmware.hms.replication.utils;

import com.vmware.vim.binding.vim.VirtualDiskManager;

public class UnsupportedDiskTypeException extends RuntimeException {
   private static final long serialVersionUID = -7926765908357574649L;
   protected final int diskKey;
   protected final VirtualDiskManager.VirtualDiskType diskType;

   public UnsupportedDiskTypeException(String msg, int diskKey, VirtualDiskManager.VirtualDiskType diskType) {
      super(msg);
      this.diskKey = diskKey;
      this.diskType = diskType;
   }

   public int getDiskKey() {
      return diskKey;
   }

   public VirtualDiskManager.VirtualDiskType getDiskType() {
      return diskType;
   }

}
