/* Stand-in for the storage-policy service's generated API: VaioDataServiceInfo, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability.provider;

public class VaioDataServiceInfo {
}
