/*
 * Builds the connection cache used to hold vCenter server connections.
 */
package com.vmware.hms.o11n.connection;

import com.vmware.hms.o11n.connection.impl.server.ConnectionCache;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Connection cache factory.
 */
public class ConnectionCacheFactory {

   /**
    * Creates a connection cache which stores the connections to vCenter
    * servers.
    *
    * @return the connection cache of VC servers.
    */
   public static IConnectionCache<Pair<ManagedObjectReference, String>, IVcServer> createVcConnectionCache() {
      // Each call returns a new cache instance, keyed by a pair of a vCenter MoRef and a string.
      return new ConnectionCache<>();
   }
}
