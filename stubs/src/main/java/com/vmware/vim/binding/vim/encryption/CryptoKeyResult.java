/* Stand-in for the virtualization API binding type encryption.CryptoKeyResult: data object (plain bean) */

package com.vmware.vim.binding.vim.encryption;

public class CryptoKeyResult {
   public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
   public boolean success;
   public String reason;
   public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
   public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
   public boolean isSuccess() { return success; }
   public void setSuccess(boolean success) { this.success = success; }
   public String getReason() { return reason; }
   public void setReason(String reason) { this.reason = reason; }
}
