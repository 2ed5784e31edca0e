/* Stand-in for the virtualization API binding type encryption.CryptoKeyId: data object (plain bean) */

package com.vmware.vim.binding.vim.encryption;

public class CryptoKeyId {
   public String keyId;
   public com.vmware.vim.binding.vim.encryption.KeyProviderId providerId;
   public CryptoKeyId() { }
   public CryptoKeyId(String keyId, com.vmware.vim.binding.vim.encryption.KeyProviderId providerId) { this.keyId = keyId; this.providerId = providerId; }
   public String getKeyId() { return keyId; }
   public void setKeyId(String keyId) { this.keyId = keyId; }
   public com.vmware.vim.binding.vim.encryption.KeyProviderId getProviderId() { return providerId; }
   public void setProviderId(com.vmware.vim.binding.vim.encryption.KeyProviderId providerId) { this.providerId = providerId; }
}
