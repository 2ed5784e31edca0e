/* Stand-in for the remote-call runtime's object kept in a session; told when the session ends. */
package com.vmware.vim.vmomi.server.session;

public interface SessionObject {
   void sessionClosed();

   /** Objects this session object keeps for the session, by name (none by default). */
   default java.util.Map<String, Object> getSessionObjects() {
      return java.util.Collections.emptyMap();
   }
}
