/*
 * Groups a collection into lists by a key computed for each element, with a ready-made grouping of
 * managed object references by server GUID.
 */
package com.vmware.hms.o11n.util.pcutil;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;

public class IndexUtils {

   public static interface Indexer<K, V> {
      K getKey(V object);
   }

   /**
    * Elements with equal keys share one list in the collection's iteration order, and a null key
    * is kept like any other; a null or empty collection gives an immutable empty map. For keys a,
    * b, a the result is {a=[first, third], b=[second]}.
    */
   public static <K, V> Map<K, List<V>> indexBy(Collection<V> coll, Indexer<K, V> indexer) {
      if (CollectionUtils.isEmpty(coll)) {
         return Collections.emptyMap();
      }

      final Map<K, List<V>> result = new HashMap<K, List<V>>();
      for (final V value : coll) {
         final K key = indexer.getKey(value);
         final List<V> values = result.computeIfAbsent(key, k -> new ArrayList<V>());
         values.add(value);
      }

      return result;
   }

   public static Map<String, List<ManagedObjectReference>>
         indexByGuid(Collection<ManagedObjectReference> morefs) {
      return indexBy(morefs, value -> {
         // A null reference fails here with IllegalArgumentException before getServerGuid is
         // called.
         Validate.notNull(value, "value");
         return value.getServerGuid();
      });
   }
}
