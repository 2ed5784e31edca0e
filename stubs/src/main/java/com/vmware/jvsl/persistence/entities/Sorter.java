/* Stand-in for the persistence library's sorter: an ordered map from entity field path to sort
 * direction that renders a JPQL "order by" clause. */
package com.vmware.jvsl.persistence.entities;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sorter extends LinkedHashMap<String, Sorter.Order> {

   private static final long serialVersionUID = 1L;

   public enum Order {
      ASC, DESC
   }

   private final Class<?> type;

   public Sorter(Class<?> type) {
      this.type = type;
   }

   public Class<?> getType() {
      return type;
   }

   /** "order by alias.f1 ASC, alias.f2 DESC", or "" when nothing is to be sorted. */
   public String prepareOrderBy(String alias) {
      if (isEmpty()) {
         return "";
      }
      final StringBuilder sb = new StringBuilder("order by ");
      boolean first = true;
      for (Map.Entry<String, Order> e : entrySet()) {
         if (!first) {
            sb.append(", ");
         }
         first = false;
         sb.append(alias).append('.').append(e.getKey()).append(' ')
               .append(e.getValue() == null ? Order.ASC : e.getValue());
      }
      return sb.toString();
   }
}
