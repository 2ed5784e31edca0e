/* Stand-in for the API's binary value (a chunk of bytes, e.g. of a support bundle). */
package com.vmware.vim.binding.vmodl;

public interface Binary {
   byte[] asArray();
}
