/*
 * View of a connected HBR server over an HbrConnectionContext. It hands out the remote
 * replication, session, server and broker managers, supports property collection and connection
 * monitors, and manages the connection's lifecycle. start builds the web channel, and
 * ensureConnected can be called later to check the connection and reconnect it.
 */
package com.vmware.hms.net;

import com.vmware.hms.net.impl.hbr.HbrConnectionContext;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerManager;
import com.vmware.vim.binding.hbr.replica.SessionManager;

import java.util.concurrent.ExecutionException;

public interface HbrServerView extends ServerView<HbrConnectionContext>, PropertyCollectibleView, ConnectionMonitorRegistry
{
   ReplicationManager getReplicationManager();

   SessionManager getSessionManager();

   ServerManager getServerManager();

   /**
    * HbrBrokerServer calls this for every broker operation instead of caching the result, so the
    * value returned here decides which manager each mapping call reaches.
    */
   BrokerManager getBrokerManager();

   /**
    * Creates a new hbr web channel using saved security tokens and protocol version.
    *
    * @param onServerSessionChanged a callback to execute when the session of this server changes.
    * @throws InterruptedException if the thread is interrupted whilst attempting to create the web channel.
    * @throws ExecutionException if an exception occurs whilst executing the creation task.
    */
   void start(Runnable onServerSessionChanged)
      throws InterruptedException, ExecutionException;

   /**
    * Checks if the server connection is valid and reconnects if the connection is broken.
    */
   boolean ensureConnected()
      throws Exception;
}
