/* Stand-in for the helper library's method tracing: TRACE lines on entering a method (with its
 * arguments) and on leaving it, naming the calling method. */
package com.vmware.jvsl.util;

import org.slf4j.Logger;

public final class LogUtil {

   private LogUtil() {
   }

   public static void entering(Logger log, Object... arguments) {
      if (log != null && log.isTraceEnabled()) {
         log.trace("Entering " + Exceptions.getCallerMethod(0) + "(" + StringUtil.toString(arguments) + ")");
      }
   }

   public static void exiting(Logger log) {
      if (log != null && log.isTraceEnabled()) {
         log.trace("Exiting " + Exceptions.getCallerMethod(0));
      }
   }
}
