/* Stand-in for the remote-call runtime's handler of the calls of one API version: it turns a
 * decoded request into an activation on one adapter server. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.Session;

public interface BodyHandler {
   VmodlVersion getVersion();

   AdapterServer getAdapterServer();

   VmodlContext getVmodlContext();

   /** Builds the activation of a request; throws the fault to answer when it cannot. */
   Activation createActivation(Request request, Session session) throws Exception;
}
