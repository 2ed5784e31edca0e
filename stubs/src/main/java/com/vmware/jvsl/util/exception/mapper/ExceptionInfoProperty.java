/*
 * Stand-in for the helper library's exception mapper: one simple-valued property of an exception
 * (name, value as text, value type name).
 */
package com.vmware.jvsl.util.exception.mapper;

import java.util.Objects;

public class ExceptionInfoProperty {

   private final String name;
   private final String value;
   private final String type;

   public ExceptionInfoProperty(String name, String value, String type) {
      this.name = name;
      this.value = value;
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   public String getType() {
      return type;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ExceptionInfoProperty)) {
         return false;
      }
      ExceptionInfoProperty p = (ExceptionInfoProperty) o;
      return Objects.equals(name, p.name) && Objects.equals(value, p.value) && Objects.equals(type, p.type);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, value, type);
   }
}
