/* Stand-in for the persistence library's named query parameter (":name" in JPQL). */
package com.vmware.jvsl.persistence.entities;

public class NamedParameter {

   private final String name;

   public NamedParameter(String name) {
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException("parameter name");
      }
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return ":" + name;
   }
}
