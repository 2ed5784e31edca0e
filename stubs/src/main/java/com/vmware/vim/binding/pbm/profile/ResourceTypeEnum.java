/* Stand-in for the storage-policy service's generated API: ResourceTypeEnum, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE;
}
