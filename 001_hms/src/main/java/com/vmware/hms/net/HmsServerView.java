package com.vmware.hms.net;

import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;

/**
 * Interface that gives access to the HMS server managers.
 */
public interface HmsServerView
   extends ServerView<HmsConnectionContext>, ConnectionMonitorRegistry
{
   /**
    * Gets the replication manager.
    *
    * @return The replication manager.
    */
   ReplicationManager getReplicationManager();

   /**
    * Gets the replica manager.
    *
    * @return The replica manager.
    */
   ReplicaManager getReplicaManager();

   /**
    * Check if the mgr is successfully logged on to the HMS backend.
    *
    * @return true, if the mgr is logged in to the HMS
    */
   boolean isConnected();


   /**
    * Establishes a new connection to the HMS server using saved security
    * tokens and protocol version.
    *
    * @return True if the connection has been established.
    *
    * @throws Exception if it fails to establish a connection.
    */
   boolean ensureConnected()
      throws Exception;


}
