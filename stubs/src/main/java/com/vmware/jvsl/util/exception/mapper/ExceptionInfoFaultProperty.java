/*
 * Stand-in for the helper library's exception mapper: one property of an exception whose value is
 * itself an exception, kept as a nested wrapper.
 */
package com.vmware.jvsl.util.exception.mapper;

import java.util.Objects;

public class ExceptionInfoFaultProperty {

   private final String name;
   private final ExceptionInfoWrapper value;
   private final String type;

   public ExceptionInfoFaultProperty(String name, ExceptionInfoWrapper value, String type) {
      this.name = name;
      this.value = value;
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public ExceptionInfoWrapper getValue() {
      return value;
   }

   public String getType() {
      return type;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ExceptionInfoFaultProperty)) {
         return false;
      }
      ExceptionInfoFaultProperty p = (ExceptionInfoFaultProperty) o;
      return Objects.equals(name, p.name) && Objects.equals(type, p.type);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, type);
   }
}
