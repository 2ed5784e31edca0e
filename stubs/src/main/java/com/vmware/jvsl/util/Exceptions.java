/* Stand-in for the helper library's exception and stack helpers: names of the current and calling
 * methods, stack traces as text, selected caller frames, and log-then-throw. */
package com.vmware.jvsl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class Exceptions {

   private Exceptions() {
   }

   /** The method that called getCurrentMethodName, as "Class.method". */
   public static String getCurrentMethodName() {
      return frameName(frame(3));
   }

   /**
    * The caller of the method that calls getCallerMethod, as "Class.method"; depth 1 goes one
    * frame further up, and so on. "unknown" past the top of the stack.
    */
   public static String getCallerMethod(int depth) {
      return frameName(frame(4 + depth));
   }

   private static StackTraceElement frame(int index) {
      final StackTraceElement[] st = Thread.currentThread().getStackTrace();
      return index < st.length ? st[index] : null;
   }

   private static String frameName(StackTraceElement e) {
      return e == null ? "unknown" : e.getClassName() + "." + e.getMethodName();
   }

   /** The stack trace of t, as printed by printStackTrace. */
   public static String getStackTrace(Throwable t) {
      final StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   /** The current thread's stack (from the caller down), one frame a line. */
   public static String getStackTrace() {
      final StackTraceElement[] st = Thread.currentThread().getStackTrace();
      final StringBuilder sb = new StringBuilder();
      for (int i = 2; i < st.length; i++) {
         sb.append(System.lineSeparator()).append("\tat ").append(st[i]);
      }
      return sb.toString();
   }

   /**
    * The frames of t's stack after the first skip ones, each preceded by prefix; with
    * newLines, one frame a line.
    */
   public static String getCustomStackTrace(Throwable t, String prefix, boolean newLines, int skip) {
      final StackTraceElement[] st = t.getStackTrace();
      final StringBuilder sb = new StringBuilder();
      for (int i = Math.max(0, skip); i < st.length; i++) {
         if (sb.length() > 0) {
            sb.append(newLines ? System.lineSeparator() : " ").append(prefix);
         }
         sb.append(st[i]);
      }
      return sb.toString();
   }

   /**
    * Up to count frames of the callers of the method that calls getCallerElements, skipping frames
    * of classes whose name starts with one of excludedClassPrefixes.
    */
   public static StackTraceElement[] getCallerElements(int count, String... excludedClassPrefixes) {
      final StackTraceElement[] st = Thread.currentThread().getStackTrace();
      final List<StackTraceElement> result = new ArrayList<>();
      for (int i = 3; i < st.length && result.size() < count; i++) {
         boolean excluded = false;
         if (excludedClassPrefixes != null) {
            for (String p : excludedClassPrefixes) {
               if (p != null && st[i].getClassName().startsWith(p)) {
                  excluded = true;
                  break;
               }
            }
         }
         if (!excluded) {
            result.add(st[i]);
         }
      }
      return result.toArray(new StackTraceElement[0]);
   }

   /** Logs message with t as an error, then throws t. */
   public static <T extends Throwable> void logAsErrorAndThrow(Logger log, String message, T t) throws T {
      log.error(message, t);
      throw t;
   }
}
