/* Stand-in for the virtualization API binding type host.ConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class ConfigInfo {
   public com.vmware.vim.binding.vim.host.NetworkInfo network;
   public com.vmware.vim.binding.vim.AboutInfo product;
   public byte[] certificate;
   public com.vmware.vim.binding.vim.host.SslThumbprintInfo[] sslThumbprintData;
   public com.vmware.vim.binding.vim.host.NetworkInfo getNetwork() { return network; }
   public void setNetwork(com.vmware.vim.binding.vim.host.NetworkInfo network) { this.network = network; }
   public com.vmware.vim.binding.vim.AboutInfo getProduct() { return product; }
   public void setProduct(com.vmware.vim.binding.vim.AboutInfo product) { this.product = product; }
   public byte[] getCertificate() { return certificate; }
   public void setCertificate(byte[] certificate) { this.certificate = certificate; }
   public com.vmware.vim.binding.vim.host.SslThumbprintInfo[] getSslThumbprintData() { return sslThumbprintData; }
   public void setSslThumbprintData(com.vmware.vim.binding.vim.host.SslThumbprintInfo[] sslThumbprintData) { this.sslThumbprintData = sslThumbprintData; }
}
