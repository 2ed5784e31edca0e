/* Stand-in for the helper library's product version: dotted numbers ("6.5.0", "8.0.2"), compared
 * part by part, missing parts counting as 0 ("8.0" equals "8.0.0"). Text after the leading digits
 * of a part is ignored ("7.0.3a" reads as 7.0.3); a version without a number is
 * IllegalArgumentException. */
package com.vmware.jvsl.util;

import java.util.Arrays;

public class ProductVersion implements Comparable<ProductVersion> {

   private final String text;
   private final int[] parts;

   public ProductVersion(String version) {
      if (version == null || version.trim().isEmpty()) {
         throw new IllegalArgumentException("No version");
      }
      this.text = version.trim();
      final String[] split = text.split("\\.");
      this.parts = new int[split.length];
      for (int i = 0; i < split.length; i++) {
         int end = 0;
         while (end < split[i].length() && Character.isDigit(split[i].charAt(end))) {
            end++;
         }
         if (end == 0) {
            throw new IllegalArgumentException("Invalid version: " + version);
         }
         parts[i] = Integer.parseInt(split[i].substring(0, end));
      }
   }

   private int part(int i) {
      return i < parts.length ? parts[i] : 0;
   }

   @Override
   public int compareTo(ProductVersion other) {
      final int n = Math.max(parts.length, other.parts.length);
      for (int i = 0; i < n; i++) {
         final int c = Integer.compare(part(i), other.part(i));
         if (c != 0) {
            return c;
         }
      }
      return 0;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ProductVersion && compareTo((ProductVersion) o) == 0;
   }

   @Override
   public int hashCode() {
      int n = parts.length;
      while (n > 0 && parts[n - 1] == 0) {
         n--;
      }
      return Arrays.hashCode(Arrays.copyOf(parts, n));
   }

   @Override
   public String toString() {
      return text;
   }
}
