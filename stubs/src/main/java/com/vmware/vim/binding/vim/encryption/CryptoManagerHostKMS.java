/* Stand-in for the virtualization API binding type encryption.CryptoManagerHostKMS: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.encryption;

public interface CryptoManagerHostKMS extends com.vmware.vim.binding.vim.encryption.CryptoManager {
   com.vmware.vim.binding.vim.encryption.CryptoKeyResult[] sendKeysWithRefCnt(com.vmware.vim.binding.vim.encryption.CryptoKeyId[] keyIds, String tag);
   com.vmware.vim.binding.vim.encryption.CryptoKeyResult[] removeKeysWithRefCnt(com.vmware.vim.binding.vim.encryption.CryptoKeyId[] keyIds, String tag);
}
