/* Stand-in for the replication server's generated API (hms): ConnectionParams, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

public class ConnectionParams {
   public String certificate;
   public String thumbprint;
   public String uri;

   public ConnectionParams() {
   }

   public ConnectionParams(String uri, String thumbprint, String certificate) {
      this.uri = uri;
      this.thumbprint = thumbprint;
      this.certificate = certificate;
   }

   public String getCertificate() {
      return certificate;
   }
   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
   public String getThumbprint() {
      return thumbprint;
   }
   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }
   public String getUri() {
      return uri;
   }
   public void setUri(String uri) {
      this.uri = uri;
   }
}
