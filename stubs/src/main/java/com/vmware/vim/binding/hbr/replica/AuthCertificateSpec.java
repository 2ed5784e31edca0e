/* Stand-in for the replication (HBR) server's generated API: AuthCertificateSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class AuthCertificateSpec extends AuthSpec {
   public String cert;

   public AuthCertificateSpec() {
   }

   public AuthCertificateSpec(String cert) {
      this.cert = cert;
   }

   public String getCert() {
      return cert;
   }
   public void setCert(String cert) {
      this.cert = cert;
   }
}
