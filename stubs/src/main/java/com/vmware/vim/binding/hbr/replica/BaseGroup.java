/* Stand-in for the replication (HBR) server's generated API: BaseGroup, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class BaseGroup {

   public static enum ReplicationState {
      unknown, passive, opened, fullsync, lwd, prune, diskresize;
   }
}
