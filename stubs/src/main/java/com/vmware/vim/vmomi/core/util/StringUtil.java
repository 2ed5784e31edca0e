/* Stand-in for the remote-call runtime's string helpers used by the code's toString methods. */
package com.vmware.vim.vmomi.core.util;

public final class StringUtil {
   private StringUtil() {
   }

   /** Indents every line after the first by three spaces; with list set, by six. */
   public static String indent(String text, boolean list) {
      if (text == null) {
         return null;
      }
      String pad = list ? "      " : "   ";
      return text.replace("\n", "\n" + pad);
   }

   public static boolean isEmptyOrNull(String s) {
      return s == null || s.isEmpty();
   }
}
