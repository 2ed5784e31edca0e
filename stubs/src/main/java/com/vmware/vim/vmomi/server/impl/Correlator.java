/* Stand-in for the remote-call runtime's correlator: items parked under an id until the answer
 * that belongs to them comes back. */
package com.vmware.vim.vmomi.server.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Correlator<T> {
   private final Map<String, T> items = new ConcurrentHashMap<>();

   public void put(String correlator, T obj) {
      items.put(correlator, obj);
   }

   public T remove(String correlator) {
      return correlator == null ? null : items.remove(correlator);
   }
}
