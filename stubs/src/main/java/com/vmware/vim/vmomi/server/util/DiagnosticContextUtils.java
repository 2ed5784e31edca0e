/* Stand-in for the remote-call runtime's diagnostic context helpers: the operation id of a
 * request context, made up when missing. */
package com.vmware.vim.vmomi.server.util;

import com.vmware.vim.vmomi.core.RequestContext;

import java.util.concurrent.ThreadLocalRandom;

public final class DiagnosticContextUtils {
   public static final String OPERATION_ID = "operationID";

   private DiagnosticContextUtils() {
   }

   public static String getOperationId(RequestContext context) {
      if (context == null) {
         return null;
      }
      Object id = context.get(OPERATION_ID);
      return id == null ? null : id.toString();
   }

   public static void generateDiagnosticContext(RequestContext context) {
      if (context != null && context.get(OPERATION_ID) == null) {
         context.put(OPERATION_ID, Long.toHexString(ThreadLocalRandom.current().nextLong() & 0xffffffffL));
      }
   }
}
