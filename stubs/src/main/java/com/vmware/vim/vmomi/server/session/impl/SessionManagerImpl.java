/* Stand-in for the remote-call runtime's session manager: sessions by id, created on a caller's
 * first call, dropped when closed or idle for longer than 30 minutes. */
package com.vmware.vim.vmomi.server.session.impl;

import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManagerImpl {
   private static final Logger log = LoggerFactory.getLogger(SessionManagerImpl.class);

   private final Map<String, SessionImpl> sessions = new ConcurrentHashMap<>();
   private final long idleTimeoutMillis = 30L * 60 * 1000;

   /** The live session with this id, or a new one when the id is null or unknown. */
   public Session getOrCreateSession(String id) {
      expireIdle();
      if (id != null) {
         SessionImpl s = sessions.get(id);
         if (s != null) {
            s.touch();
            return s;
         }
      }
      SessionImpl s = new SessionImpl(UUID.randomUUID().toString());
      sessions.put(s.getId(), s);
      return s;
   }

   private void expireIdle() {
      long now = System.currentTimeMillis();
      List<SessionImpl> idle = new ArrayList<>();
      for (SessionImpl s : sessions.values()) {
         if (now - s.lastUsed > idleTimeoutMillis) {
            idle.add(s);
         }
      }
      for (SessionImpl s : idle) {
         log.debug("Session {} idle, closing", s.getId().hashCode());
         s.closeSession();
      }
   }

   private final class SessionImpl implements Session {
      private final String id;
      private final Map<String, SessionObject> objects = new ConcurrentHashMap<>();
      private volatile long lastUsed = System.currentTimeMillis();

      SessionImpl(String id) {
         this.id = id;
      }

      void touch() {
         lastUsed = System.currentTimeMillis();
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public SessionObject getSessionObject(String key) {
         return objects.get(key);
      }

      @Override
      public void putSessionObject(String key, SessionObject object) {
         if (object == null) {
            objects.remove(key);
         } else {
            objects.put(key, object);
         }
      }

      @Override
      public void closeSession() {
         if (sessions.remove(id) == null) {
            return;
         }
         List<SessionObject> closing = new ArrayList<>(objects.values());
         objects.clear();
         for (SessionObject o : closing) {
            try {
               o.sessionClosed();
            } catch (RuntimeException e) {
               log.warn("Session object failed to close", e);
            }
         }
      }
   }
}
