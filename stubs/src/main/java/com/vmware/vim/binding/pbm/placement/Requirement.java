/* Stand-in for the storage-policy service's generated API: Requirement, written from its uses in this project. */
package com.vmware.vim.binding.pbm.placement;

public class Requirement {
}
