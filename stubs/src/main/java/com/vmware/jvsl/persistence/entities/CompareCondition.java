/* Stand-in for the persistence library's comparison condition: "alias.field <op> :param", where
 * the field must be a persistent field of the entity class. */
package com.vmware.jvsl.persistence.entities;

import java.util.Arrays;
import java.util.List;

public class CompareCondition implements Condition {

   private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=", "like");

   private final Class<?> entityType;
   private final String operator;
   private final String field;
   private final NamedParameter parameter;

   public CompareCondition(Class<?> entityType, String operator, String field, NamedParameter parameter) {
      if (!OPERATORS.contains(operator.toLowerCase())) {
         throw new IllegalArgumentException("Unsupported comparison operator: " + operator);
      }
      if (!hasField(entityType, field)) {
         throw new IllegalArgumentException(entityType.getName() + " has no field " + field);
      }
      this.entityType = entityType;
      this.operator = operator;
      this.field = field;
      this.parameter = parameter;
   }

   private static boolean hasField(Class<?> type, String name) {
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         try {
            c.getDeclaredField(name);
            return true;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      return false;
   }

   public Class<?> getEntityType() {
      return entityType;
   }

   @Override
   public String toJpql(String alias) {
      return alias + "." + field + " " + operator + " " + parameter;
   }
}
