/* Stand-in for the virtualization API binding type encryption.CryptoManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.encryption;

public interface CryptoManager extends com.vmware.vim.binding.vmodl.ManagedObject {
}
