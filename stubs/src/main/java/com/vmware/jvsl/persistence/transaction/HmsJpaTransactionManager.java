/* Stand-in for the persistence library's JPA transaction manager: Spring's JpaTransactionManager
 * that gives every new database transaction a TransactionContext and reports its stages to the
 * TransactionInterceptorDispatcher, through a transaction synchronization (before commit, after
 * commit or rollback, after completion). While a transaction is suspended (REQUIRES_NEW), the
 * thread's context is the inner transaction's. */
package com.vmware.jvsl.persistence.transaction;

import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HmsJpaTransactionManager extends JpaTransactionManager {

   private static final long serialVersionUID = 1L;

   @Override
   protected void prepareSynchronization(DefaultTransactionStatus status, TransactionDefinition definition) {
      super.prepareSynchronization(status, definition);
      if (status.isNewTransaction() && status.isNewSynchronization()
            && TransactionSynchronizationManager.isSynchronizationActive()) {
         final TransactionContext outer = TransactionContext.currentTransactionContext();
         final TransactionContext ctx = TransactionContext.begin();
         TransactionSynchronizationManager.registerSynchronization(new ContextSynchronization(ctx, outer));
         final TransactionInterceptorDispatcher dispatcher = TransactionInterceptorDispatcher.getInstance();
         if (dispatcher != null) {
            dispatcher.afterTransactionBegin(ctx);
         }
      }
   }

   /** Reports the stages of one transaction and keeps the thread's context in step with it. */
   static final class ContextSynchronization implements TransactionSynchronization {
      private final TransactionContext ctx;
      private final TransactionContext outer;

      ContextSynchronization(TransactionContext ctx, TransactionContext outer) {
         this.ctx = ctx;
         this.outer = outer;
      }

      @Override
      public void suspend() {
         TransactionContext.resume(outer);
      }

      @Override
      public void resume() {
         TransactionContext.resume(ctx);
      }

      @Override
      public void beforeCommit(boolean readOnly) {
         final TransactionInterceptorDispatcher dispatcher = TransactionInterceptorDispatcher.getInstance();
         if (dispatcher != null) {
            dispatcher.beforeTransactionCommit(ctx);
         }
      }

      @Override
      public void afterCompletion(int status) {
         try {
            final TransactionInterceptorDispatcher dispatcher = TransactionInterceptorDispatcher.getInstance();
            if (dispatcher != null) {
               if (status == STATUS_COMMITTED) {
                  dispatcher.afterTransactionCommit(ctx);
               } else {
                  dispatcher.afterTransactionRollback(ctx);
               }
               dispatcher.afterTransactionCompletion(ctx);
            }
         } finally {
            TransactionContext.resume(outer);
         }
      }
   }
}
