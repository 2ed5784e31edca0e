/* Stand-in for the virtualization API binding type encryption.CryptoManagerKmip: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.encryption;

public interface CryptoManagerKmip extends com.vmware.vim.binding.vim.encryption.CryptoManager {
   com.vmware.vim.binding.vim.encryption.KmipClusterInfo[] listKmsClusters(Boolean includeKmsServers, Integer managementTypeFilter, Integer statusFilter);
   com.vmware.vim.binding.vim.encryption.CryptoManagerKmip.CryptoKeyStatus[] queryCryptoKeyStatus(com.vmware.vim.binding.vim.encryption.CryptoKeyId[] keyIds, int checkKeyBitMap);

   /**
    * Carries only keyId and keyAvailable of the API's CryptoKeyStatus properties; reason and the
    * others are absent.
    */
   public static class CryptoKeyStatus {
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
      public Boolean keyAvailable;
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
      public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
      public Boolean getKeyAvailable() { return keyAvailable; }
      public void setKeyAvailable(Boolean keyAvailable) { this.keyAvailable = keyAvailable; }
   }
}
