/*
 * Stand-in for the helper library's per-thread diagnostic context: the operation id of the work
 * the thread is doing, kept in the log4j thread context (key "opId") so that log lines carry it.
 */
package com.vmware.jvsl.util;

import org.apache.logging.log4j.ThreadContext;

public class DiagnosticContext {

   static final String OP_ID = "opId";

   private static final ThreadLocal<DiagnosticContext> CONTEXT = ThreadLocal.withInitial(DiagnosticContext::new);

   public static DiagnosticContext getDiagnosticContext() {
      return CONTEXT.get();
   }

   /** The operation id of this thread, or null when none is set up. */
   public String getOperationId() {
      return ThreadContext.get(OP_ID);
   }

   /** Sets the operation id of this thread and pushes it on the log context stack. */
   public void setupNdc(String opId) {
      ThreadContext.put(OP_ID, opId);
      ThreadContext.push(opId);
   }

   /** Pops what setupNdc pushed; the operation id falls back to the one below, if any. */
   public void releaseNdc() {
      ThreadContext.pop();
      String below = ThreadContext.peek();
      if (below == null || below.isEmpty()) {
         ThreadContext.remove(OP_ID);
      } else {
         ThreadContext.put(OP_ID, below);
      }
   }

   /** Drops the whole context of this thread. */
   public void clear() {
      ThreadContext.clearAll();
   }
}
