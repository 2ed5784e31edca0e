/* Stand-in for the replication (HBR) server's generated API: version12, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica.version;

public abstract class version12 {
}
