/* Stand-in for the replication server's generated API (hms): version19, the public API version
 * that hms-vmodl-versions.xml names (its internal counterpart is version.internal.version19). */
package com.vmware.vim.binding.hms.version;

public abstract class version19 {
}
