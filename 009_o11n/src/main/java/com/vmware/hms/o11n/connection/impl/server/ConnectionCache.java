/*
 * Keeps a map from key to server and hands out only servers whose session still reports alive,
 * dropping dead ones from the map when they are looked up. getServer and getServers both go
 * through getAliveServer, so reading can shrink the map. logoutAll and removeServer log servers
 * out as they discard them.
 */
package com.vmware.hms.o11n.connection.impl.server;

import com.vmware.hms.o11n.connection.IConnectionCache;
import com.vmware.hms.o11n.connection.IServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCache<K, S extends IServer<?>> implements
      IConnectionCache<K, S> {

   private Map<K, S> remoteSitesMap = new HashMap<K, S>();
   private static final Logger _logger =
      LoggerFactory.getLogger(ConnectionCache.class);

   @Override
   public S getServer(K key) {
      if (remoteSitesMap.containsKey(key)) {
         return getAliveServer(key);
      } else {
         return null;
      }
   }

   /**
    * Callers must make sure the key is present; a dead server is removed without logout and null
    * is returned.
    */
   private S getAliveServer(K key) {
      S server = remoteSitesMap.get(key);
      if (server.isServerSessionAlive()) {
         return server;
      } else {
         // the head of the site is no longer connected, remove it from the session pool
         remoteSitesMap.remove(key);
         return null;
      }
   }

   @Override
   public void logoutAll() {
      for (S server : remoteSitesMap.values()) {
         server.logout();
      }
      _logger.trace("All servers have been logged out.");
      remoteSitesMap.clear();
   }

   @Override
   public List<S> getServers() {
      List<S> result = new ArrayList<S>();
      // iterate over a copy, since dead servers are removed from the map
      for (K key : new ArrayList<K>(remoteSitesMap.keySet())) {
         // A stale server yields null here and is left out, so the list holds only alive servers.
         S server = getAliveServer(key);
         if (server != null) {
            result.add(server);
         }
      }
      return result;
   }

   @Override
   public void putServer(K key, S server) {
      // A second put under the same key replaces the old server without logging it out.
      remoteSitesMap.put(key, server);
   }

   @Override
   public void removeServer(K key) {
      S server = remoteSitesMap.remove(key);
      if (server != null) {
         server.logout();
      }
   }
}
