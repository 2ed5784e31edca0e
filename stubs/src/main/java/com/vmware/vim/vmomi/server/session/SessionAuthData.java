/* Stand-in for the remote-call runtime's record of who logged in to a browser (MOB) session. */
package com.vmware.vim.vmomi.server.session;

public interface SessionAuthData extends SessionObject {
   String getUser();
}
