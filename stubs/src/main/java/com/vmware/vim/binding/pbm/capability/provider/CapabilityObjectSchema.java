/* Stand-in for the storage-policy service's generated API: CapabilityObjectSchema, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.capability.NamespaceInfo;

public class CapabilityObjectSchema {
   public VaioDataServiceInfo lineOfService;
   public NamespaceInfo namespaceInfo;

   public VaioDataServiceInfo getLineOfService() {
      return lineOfService;
   }
   public void setLineOfService(VaioDataServiceInfo lineOfService) {
      this.lineOfService = lineOfService;
   }
   public NamespaceInfo getNamespaceInfo() {
      return namespaceInfo;
   }
   public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
      this.namespaceInfo = namespaceInfo;
   }
}
