/* Stand-in for the telemetry client library: one primitive attribute value (boolean, integer,
 * long, double or string; null allowed). */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

public class AnyPrimitive {
   private final Object value;

   public AnyPrimitive(Boolean value) {
      this.value = value;
   }

   public AnyPrimitive(Integer value) {
      this.value = value;
   }

   public AnyPrimitive(Long value) {
      this.value = value;
   }

   public AnyPrimitive(Double value) {
      this.value = value;
   }

   public AnyPrimitive(String value) {
      this.value = value;
   }

   public Object getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof AnyPrimitive && java.util.Objects.equals(value, ((AnyPrimitive) o).value);
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hashCode(value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
