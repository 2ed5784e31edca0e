/*
 * Stand-in for the helper library's transaction interceptor: told of each stage of a transaction.
 */
package com.vmware.jvsl.persistence.transaction;

public interface TransactionInterceptor {

   void afterTransactionBegin(TransactionContext txContext);

   void beforeTransactionCommit(TransactionContext txContext);

   void afterTransactionCommit(TransactionContext txContext);

   void afterTransactionRollback(TransactionContext txContext);

   void afterTransactionCompletion(TransactionContext txContext);
}
