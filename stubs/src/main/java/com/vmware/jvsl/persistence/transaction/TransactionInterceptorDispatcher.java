/* Stand-in for the persistence library's interceptor dispatcher: hands each stage of every
 * database transaction (begin, before commit, after commit or rollback, after completion) to the
 * registered interceptors, in list order. init makes it the dispatcher the transaction manager
 * (HmsJpaTransactionManager) reports to. A failure before commit propagates (the transaction then
 * rolls back); failures after it are logged. */
package com.vmware.jvsl.persistence.transaction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionInterceptorDispatcher {

   private static final Logger log = LoggerFactory.getLogger(TransactionInterceptorDispatcher.class);

   private static volatile TransactionInterceptorDispatcher instance;

   private final List<TransactionInterceptor> interceptors;

   public TransactionInterceptorDispatcher(List<TransactionInterceptor> interceptors) {
      this.interceptors = new ArrayList<>(interceptors);
   }

   /** Makes this the dispatcher of the process. */
   public void init() {
      instance = this;
   }

   /** The dispatcher set by init, or null. */
   public static TransactionInterceptorDispatcher getInstance() {
      return instance;
   }

   private interface Stage {
      void apply(TransactionInterceptor interceptor);
   }

   private void afterCommitStage(String name, Stage stage) {
      for (TransactionInterceptor interceptor : interceptors) {
         try {
            stage.apply(interceptor);
         } catch (RuntimeException e) {
            log.error("Transaction interceptor {} failed in {}", interceptor, name, e);
         }
      }
   }

   public void afterTransactionBegin(TransactionContext ctx) {
      for (TransactionInterceptor interceptor : interceptors) {
         interceptor.afterTransactionBegin(ctx);
      }
   }

   public void beforeTransactionCommit(TransactionContext ctx) {
      for (TransactionInterceptor interceptor : interceptors) {
         interceptor.beforeTransactionCommit(ctx);
      }
   }

   public void afterTransactionCommit(TransactionContext ctx) {
      afterCommitStage("afterTransactionCommit", i -> i.afterTransactionCommit(ctx));
   }

   public void afterTransactionRollback(TransactionContext ctx) {
      afterCommitStage("afterTransactionRollback", i -> i.afterTransactionRollback(ctx));
   }

   public void afterTransactionCompletion(TransactionContext ctx) {
      afterCommitStage("afterTransactionCompletion", i -> i.afterTransactionCompletion(ctx));
   }
}
