/* Stand-in for the replication server's generated API (hms): SecondaryVcGroup, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public interface SecondaryVcGroup extends SecondaryGroup {
}
