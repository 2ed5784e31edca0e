/* Stand-in for the replication server's generated API (hms): version19, written from its uses in this project. */
package com.vmware.vim.binding.hms.version.internal;

public abstract class version19 {
}
