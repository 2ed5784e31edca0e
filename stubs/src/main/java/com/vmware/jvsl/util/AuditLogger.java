/* Stand-in for the helper library's audit log: one line per state of an audited API operation
 * (in progress, succeeded, failed) with its audit context, on the logger "audit.<class>". */
package com.vmware.jvsl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditLogger {

   public enum OperationState {
      IN_PROGRESS, SUCCEEDED, FAILED
   }

   private final Logger log;

   private AuditLogger(Logger log) {
      this.log = log;
   }

   public static AuditLogger getLogger(Class<?> clazz) {
      return new AuditLogger(LoggerFactory.getLogger("audit." + clazz.getName()));
   }

   private static String line(AuditDiagnosticContext ctx, OperationState state, String message) {
      return "[" + state + "] " + (ctx == null ? "" : ctx.toString()) + (message == null ? "" : " : " + message);
   }

   public void info(AuditDiagnosticContext ctx, OperationState state) {
      info(ctx, state, null);
   }

   public void info(AuditDiagnosticContext ctx, OperationState state, String message) {
      log.info(line(ctx, state, message));
   }

   public void error(AuditDiagnosticContext ctx, OperationState state, Throwable error) {
      log.error(line(ctx, state, error == null ? null : error.toString()));
   }
}
