/* Stand-in for the replication server's generated API (hms): versions, written from its uses in this project. */
package com.vmware.vim.binding.hms.version;

public abstract class versions {
   public static final Class<?> HMS_VERSION_NEWEST = com.vmware.vim.binding.hms.version.version19.class;
}
