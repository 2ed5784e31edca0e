/*
 * Stand-in for the helper library's per-thread diagnostic context: the operation id of the work
 * the thread is doing, kept in the log4j thread context (key "opId") so that log lines carry it.
 */
package com.vmware.jvsl.util;

import org.apache.logging.log4j.ThreadContext;

public class DiagnosticContext {

   static final String OP_ID = "opId";

   private static final ThreadLocal<DiagnosticContext> CONTEXT = ThreadLocal.withInitial(DiagnosticContext::new);

   /** Suffix the server puts after operation ids it receives, followed by a sequence number. */
   static final String HMS_SUFFIX = "-HMS-";

   /** A process-wide implementation set by the application, or null for the per-thread default. */
   private static volatile DiagnosticContext instance;

   public static DiagnosticContext getDiagnosticContext() {
      final DiagnosticContext i = instance;
      return i != null ? i : CONTEXT.get();
   }

   /**
    * Makes context the diagnostic context of every thread (it must keep its per-thread state
    * itself, as the default does through the log4j thread context).
    */
   public static void setInstance(DiagnosticContext context) {
      instance = context;
   }

   /** True when the operation id does not end in an HMS suffix yet (a null id has none). */
   public static boolean hasNotOpIdHMSSuffix(String opId) {
      if (opId == null) {
         return true;
      }
      final int i = opId.lastIndexOf(HMS_SUFFIX);
      if (i < 0) {
         return true;
      }
      final String n = opId.substring(i + HMS_SUFFIX.length());
      return n.isEmpty() || !n.chars().allMatch(Character::isDigit);
   }

   /** opId followed by the HMS suffix and the sequence number, e.g. "abc-HMS-7". */
   public static String appendHMSSuffixToOpId(String opId, long sequence) {
      return opId + HMS_SUFFIX + sequence;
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
