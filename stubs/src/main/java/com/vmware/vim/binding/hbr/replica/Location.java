/* Stand-in for the replication (HBR) server's generated API: Location, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class Location {
}
