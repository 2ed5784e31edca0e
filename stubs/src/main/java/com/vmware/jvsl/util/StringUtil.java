/*
 * Stand-in for the helper library's string utilities.
 */
package com.vmware.jvsl.util;

public final class StringUtil {

   private StringUtil() {
   }

   public static boolean isEmptyOrNull(String s) {
      return s == null || s.isEmpty();
   }
}
