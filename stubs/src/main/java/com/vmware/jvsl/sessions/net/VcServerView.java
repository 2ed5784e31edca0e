/* Stand-in for the session library's view of the virtualization manager. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.HbrManager;

public interface VcServerView
      extends ServerView<VcConnectionContext>, PropertyCollectibleView, ConnectionMonitorRegistry {

   boolean ensureConnected() throws Exception;

   boolean isConnected();

   /** The key of this view's VC session. */
   String getSessionId();

   /** The VC user this view is logged in as. */
   String getUsername();

   DatastoreNamespaceManager getDatastoreNamespaceManager();

   HbrManager getHbrManager();
}
