/* Stand-in for the replication server's generated API (hms): version12, written from its uses in this project. */
package com.vmware.vim.binding.hms.version;

public abstract class version12 {
}
