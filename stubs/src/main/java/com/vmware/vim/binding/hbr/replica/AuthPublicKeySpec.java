/* Stand-in for the replication (HBR) server's generated API: AuthPublicKeySpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class AuthPublicKeySpec extends AuthSpec {
   public String publicKey;

   public String getPublicKey() {
      return publicKey;
   }
   public void setPublicKey(String publicKey) {
      this.publicKey = publicKey;
   }
}
