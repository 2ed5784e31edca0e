/* Stand-in for the replication server's generated API (hms): RemoteServerInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

public class RemoteServerInfo extends ServerInfo {
}
