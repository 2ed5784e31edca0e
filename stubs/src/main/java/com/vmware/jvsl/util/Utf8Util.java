/*
 * Stand-in for the helper library's UTF-8 utilities.
 */
package com.vmware.jvsl.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Utf8Util {

   private Utf8Util() {
   }

   /**
    * Splits a string into chunks whose UTF-8 encoding is at most maxBytes long each, never
    * cutting a character (or a surrogate pair) in two. A null string gives one null chunk.
    */
   public static String[] utf8Split(String s, int maxBytes) {
      if (s == null) {
         return new String[] { null };
      }
      List<String> chunks = new ArrayList<>();
      int start = 0;
      int bytes = 0;
      for (int i = 0; i < s.length();) {
         int cp = s.codePointAt(i);
         int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
         if (bytes + len > maxBytes && i > start) {
            chunks.add(s.substring(start, i));
            start = i;
            bytes = 0;
         }
         bytes += len;
         i += Character.charCount(cp);
      }
      chunks.add(s.substring(start));
      return chunks.toArray(new String[0]);
   }
}
