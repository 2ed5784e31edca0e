/*
 * Null-tolerant helpers for searching lists and collections, testing for emptiness and building
 * lists. Null inputs are treated as empty rather than throwing.
 */
package com.vmware.hms.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collections Utility
 */
public final class HmsCollections {
   /**
    * Callers of find must treat -85, not -1, as "not found"; since real indices are never
    * negative, any negative check also works.
    */
   private static final int NOT_FOUND = -85 ;
   private HmsCollections() {

   }

   public static <T> int find(T object, List<T> list) {
      if (list == null || list.isEmpty()) {
         return NOT_FOUND;
      }

      for (int i=0; i<list.size(); i++) {
         // Uses the null-aware equals below, so searching for null returns the index of the first
         // null element.
         if (equals(list.get(i), object)) {
            return i;
         }
      }

      return NOT_FOUND;
   }

   /**
    * Returns the first element the comparator matches, or null when none match or the collection
    * is null or empty.
    */
   public static <Key, T> T find(Key key, Collection<T> collection, Comparator<Key, T> comparator) {
      if (collection == null || collection.isEmpty())
         return null;

      for (T element : collection) {
         if (comparator.match(key, element)) {
            return element;
         }
      }

      return null;
   }

   public static boolean equals(Object o1, Object o2 ) {
      if (o1 == null) {
         return (o2 == null);
      } else {
         return o1.equals(o2);
      }
   }

   public static <T> boolean hasElements(Collection<T> collection)
   {
      if (collection == null) {
         return false;
      }
      if (collection.isEmpty()) {
         return false;
      }
      return true;
   }

   public static <K, V> boolean hasElements(Map<K, V> map)
   {
      return map != null && hasElements(map.entrySet());
   }

   /**
    * A null array gives an immutable empty list; otherwise the result is a fixed-size list backed
    * by the given array.
    */
   public static <T> List<T> asList(T... objects) {
      if (objects == null) {
         return Collections.emptyList();
      }

      return Arrays.asList(objects);
   }

   /**
    * Shares the simple name of java.util.Comparator but only tests for a match; it does not order
    * elements.
    */
   public interface Comparator<Key, T> {
      public boolean match(Key key, T e);
   }
}
