/* Stand-in for the remote-call runtime's server session: named objects kept between the calls of
 * one client (found again by the session cookie). */
package com.vmware.vim.vmomi.server.session;

public interface Session {
   String getId();

   SessionObject getSessionObject(String key);

   /** Stores the object under the key; null removes it. */
   void putSessionObject(String key, SessionObject object);

   /** Ends the session: its objects are told and dropped, the id is no longer accepted. */
   void closeSession();
}
