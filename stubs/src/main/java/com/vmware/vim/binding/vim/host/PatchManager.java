/* Stand-in for the virtualization API binding type host.PatchManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface PatchManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   void InstallV2(String[] metaUrls, String[] bundleUrls, String[] vibUrls, com.vmware.vim.binding.vim.host.PatchManager.PatchManagerOperationSpec spec, com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vmodl.ManagedObjectReference> f);

   /**
    * The public spec also has userName, password and cmdOption, which this stub lacks.
    */
   public static class PatchManagerOperationSpec {
      public String proxy;
      public Integer port;
      public String getProxy() { return proxy; }
      public void setProxy(String proxy) { this.proxy = proxy; }
      public Integer getPort() { return port; }
      public void setPort(Integer port) { this.port = port; }
   }

   public static class Result {
      public String xmlResult;
      public String getXmlResult() { return xmlResult; }
      public void setXmlResult(String xmlResult) { this.xmlResult = xmlResult; }
   }
}
