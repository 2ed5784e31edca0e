/* Stand-in for the persistence library's query filter: builds a JPQL select over one entity type,
 * optionally of chosen fields only, with its conditions joined by "and". */
package com.vmware.jvsl.persistence.entities;

import java.util.ArrayList;
import java.util.List;

public class Filter {

   public static final String ALIAS = "obj";

   private final Class<?> type;
   private List<String> filteringFields;
   private final List<Condition> conditions = new ArrayList<>();

   public Filter(Class<?> type) {
      this.type = type;
   }

   public Class<?> getType() {
      return type;
   }

   /** Selects only these fields of the entity instead of the entity itself. */
   public void setFilteringFields(List<String> fields) {
      this.filteringFields = fields == null ? null : new ArrayList<>(fields);
   }

   public List<String> getFilteringFields() {
      return filteringFields;
   }

   public void addCondition(Condition condition) {
      conditions.add(condition);
   }

   public List<Condition> getConditions() {
      return conditions;
   }

   /** The JPQL select statement for this filter. */
   public String prepareStatement() {
      return prepare(false);
   }

   private String prepare(boolean count) {
      final StringBuilder q = new StringBuilder("select ");
      if (count) {
         q.append("count(").append(ALIAS).append(")");
      } else if (filteringFields == null || filteringFields.isEmpty()) {
         q.append(ALIAS);
      } else {
         for (int i = 0; i < filteringFields.size(); i++) {
            if (i > 0) {
               q.append(", ");
            }
            q.append(ALIAS).append('.').append(filteringFields.get(i));
         }
      }
      q.append(" from ").append(type.getName()).append(' ').append(ALIAS);
      for (int i = 0; i < conditions.size(); i++) {
         q.append(i == 0 ? " where " : " and ").append(conditions.get(i).toJpql(ALIAS));
      }
      return q.toString();
   }
}
