/* Stand-in for the helper library's state listener registry: listeners registered for an object id
 * are told each new state of that object. */
package com.vmware.jvsl.util.statelistener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class StateListenerRegistry<S> {

   private final Map<String, List<Consumer<S>>> listeners = new ConcurrentHashMap<>();

   public void addListener(String id, Consumer<S> listener) {
      listeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(listener);
   }

   public void removeListener(String id, Consumer<S> listener) {
      final List<Consumer<S>> l = listeners.get(id);
      if (l != null) {
         l.remove(listener);
      }
   }

   /** Tells every listener of id about state. */
   protected void notifyListener(String id, S state) {
      final List<Consumer<S>> l = listeners.get(id);
      if (l != null) {
         for (Consumer<S> listener : l) {
            listener.accept(state);
         }
      }
   }
}
