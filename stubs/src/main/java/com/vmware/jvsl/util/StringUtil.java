/*
 * Stand-in for the helper library's string utilities: null-safe tests and comparison, line
 * separator and indentation for multi-line toString output, base64 of UTF-8 text, hiding secrets
 * (session ids) in logs, and small text helpers.
 */
package com.vmware.jvsl.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StringUtil {

   public static final String newLine = System.lineSeparator();

   public static final Charset UTF8 = StandardCharsets.UTF_8;

   /** One level of indentation. */
   static final String INDENT = "   ";

   private StringUtil() {
   }

   public static boolean isEmptyOrNull(String s) {
      return s == null || s.isEmpty();
   }

   /** True for null, "" and text of blanks only. */
   public static boolean isTrimmedEmptyOrNull(String s) {
      return s == null || s.trim().isEmpty();
   }

   /** Null-safe equality: two nulls are equal, null and a text are not. */
   public static boolean equalStrings(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   /** As indent(text, 1, indentFirstLine). */
   public static String indent(String text, boolean indentFirstLine) {
      return indent(text, 1, indentFirstLine);
   }

   /**
    * Puts level indentation units in front of every line of text after the first (and in front of
    * the first too when indentFirstLine), so nested multi-line values line up; null gives "null".
    */
   public static String indent(String text, int level, boolean indentFirstLine) {
      final String s = String.valueOf(text);
      final StringBuilder prefix = new StringBuilder();
      for (int i = 0; i < level; i++) {
         prefix.append(INDENT);
      }
      final String[] lines = s.split("\r?\n", -1);
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < lines.length; i++) {
         if (i > 0) {
            sb.append(newLine);
         }
         if ((i > 0 || indentFirstLine) && !lines[i].isEmpty()) {
            sb.append(prefix);
         }
         sb.append(lines[i]);
      }
      return sb.toString();
   }

   /** The elements' texts joined by ", "; null gives "null". */
   public static String toString(Object[] values) {
      if (values == null) {
         return "null";
      }
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(values[i]);
      }
      return sb.toString();
   }

   /**
    * A secret (session id, key) made safe to log: its first four characters followed by "...";
    * a text of four characters or fewer becomes "***"; null stays "null".
    */
   public static String obfuscate(String secret) {
      if (secret == null) {
         return "null";
      }
      if (secret.length() <= 4) {
         return "***";
      }
      return secret.substring(0, 4) + "...";
   }

   /** Base64 of the UTF-8 bytes of text; null stays null. */
   public static String base64Encode(String text) {
      return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(UTF8));
   }

   /**
    * The text whose base64 encoding value is; a value that is not such an encoding (it does not
    * decode, or does not encode back to itself) is returned unchanged. Null stays null.
    */
   public static String base64DecodeWithCheck(String value) {
      if (value == null) {
         return null;
      }
      try {
         final String decoded = new String(Base64.getDecoder().decode(value), UTF8);
         return base64Encode(decoded).equals(value) ? decoded : value;
      } catch (IllegalArgumentException e) {
         return value;
      }
   }

   /** The part of text after the last separator, or "" when it has none. */
   public static String afterLast(String separator, String text) {
      final int i = text.lastIndexOf(separator);
      return i < 0 ? "" : text.substring(i + separator.length());
   }
}
