package com.vmware.hms.o11n.connection;

import java.util.List;

/**
 * A cache of servers. Each server is represented by its major endpoint MO
 * (Managed Object reference).
 *
 * @param <K> the servers connection cache key. Cannot be null.
 * @param <S> the type of the servers in the cache
 */
public interface IConnectionCache<K, S extends IServer<?>> {

   /**
    * Gets a {@link IServer} by its connection cache key. If the server could not be found, null is returned.
    *
    * @param key  the servers connection cache key. Cannot be null.
    * @return the {@link IServer} given by the specified key.
    */
   S getServer(K key);

   /**
    * Logs out all servers from the cache and closes their connections.
    */
   void logoutAll();

   /**
    * Gets all servers from the cache.
    *
    * @return the list of cached servers.
    */
   List<S> getServers();

   /**
    * Puts a server to the cache by a given key.
    *
    * @param key          the servers connection cache key. Cannot be null.
    * @param serverToPut  the {@link IServer} to put to the cache
    */
   void putServer(K key, S serverToPut);

   /**
    * Removes the server with the given connection cache key from the cache.
    *
    * @param key         the servers connection cache key. Cannot be null.
    */
   void removeServer(K key);

}
