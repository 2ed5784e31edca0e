/* Stand-in for the virtualization API binding type host.SslThumbprintInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class SslThumbprintInfo {
   public String principal;
   public String ownerTag;
   public String[] sslThumbprints;
   public String getPrincipal() { return principal; }
   public void setPrincipal(String principal) { this.principal = principal; }
   public String getOwnerTag() { return ownerTag; }
   public void setOwnerTag(String ownerTag) { this.ownerTag = ownerTag; }
   public String[] getSslThumbprints() { return sslThumbprints; }
   public void setSslThumbprints(String[] sslThumbprints) { this.sslThumbprints = sslThumbprints; }
}
