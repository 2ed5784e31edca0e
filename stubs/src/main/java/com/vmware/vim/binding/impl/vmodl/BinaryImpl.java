/* Stand-in for the API's binary value implementation: holds the bytes. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.Binary;

public class BinaryImpl implements Binary, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   public byte[] data;

   public BinaryImpl() {
   }

   public BinaryImpl(byte[] data) {
      this.data = data;
   }

   @Override
   public byte[] asArray() {
      return data;
   }
}
