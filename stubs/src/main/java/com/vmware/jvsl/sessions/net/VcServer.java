/* Stand-in for the session library's virtualization-manager server: an administrative (solution user)
 * view and per-user views. */
package com.vmware.jvsl.sessions.net;

import java.util.concurrent.ExecutionException;

public interface VcServer extends Server<VcServerView> {
   /** The view for the user session of the calling thread. */
   VcServerView getVcUserView() throws InterruptedException, ExecutionException;
}
