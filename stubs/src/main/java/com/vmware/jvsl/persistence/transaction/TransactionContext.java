/*
 * Stand-in for the helper library's transaction context: data that interceptors keep for the
 * transaction running on this thread, under keys of their own choosing. The context exists from
 * begin() to end(), which the transaction manager calls around each transaction.
 */
package com.vmware.jvsl.persistence.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

public class TransactionContext {

   private static final ThreadLocal<TransactionContext> CURRENT = new ThreadLocal<>();

   private final Map<Object, Object> data = new IdentityHashMap<>();

   /** The context of the transaction running on this thread, or null outside of one. */
   public static TransactionContext currentTransactionContext() {
      return CURRENT.get();
   }

   /** Starts a context on this thread and returns it. */
   public static TransactionContext begin() {
      TransactionContext ctx = new TransactionContext();
      CURRENT.set(ctx);
      return ctx;
   }

   /** Ends the context of this thread. */
   public static void end() {
      CURRENT.remove();
   }

   /**
    * Makes ctx the context of this thread again (after an inner transaction of its own ended, or
    * when its suspended transaction resumes); null leaves the thread without a context.
    */
   public static void resume(TransactionContext ctx) {
      if (ctx == null) {
         CURRENT.remove();
      } else {
         CURRENT.set(ctx);
      }
   }

   public Object getData(Object key) {
      return data.get(key);
   }

   public void putData(Object key, Object value) {
      data.put(key, value);
   }
}
