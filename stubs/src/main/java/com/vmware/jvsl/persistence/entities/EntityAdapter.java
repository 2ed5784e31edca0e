/*
 * Stand-in for the helper library's JPA repository base: the generic operations of Repository on
 * an EntityManager, in one of two modes.
 * - Container mode (constructor with the entity class only): Spring injects the shared,
 *   transaction-bound EntityManager, transactions are Spring's (@Transactional), and the inherited
 *   "transaction" is a stand-in whose begin/commit/rollback leave the Spring transaction alone.
 *   Spring beans name initContainerEntityManager as their init method.
 * - User-managed mode (constructors with a DatabaseService or an EntityManager): the repository
 *   works on its own EntityManager and that manager's resource-local transaction.
 * Paged reads (genericReadPage) return a DefaultPage of at most capacity rows from startIndex on.
 */
package com.vmware.jvsl.persistence.entities;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.persistence.impl.DefaultPage;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EntityAdapter<T> implements Repository<T> {

   /**
    * The transaction of a container-managed repository: Spring owns the real transaction, so
    * begin, commit and rollback do nothing; rollback-only marks the current Spring transaction.
    */
   static final class ContainerTransaction implements EntityTransaction {
      @Override
      public void begin() {
      }

      @Override
      public void commit() {
      }

      @Override
      public void rollback() {
      }

      @Override
      public void setRollbackOnly() {
         if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
         }
      }

      @Override
      public boolean getRollbackOnly() {
         return TransactionSynchronizationManager.isActualTransactionActive()
               && TransactionAspectSupport.currentTransactionStatus().isRollbackOnly();
      }

      @Override
      public boolean isActive() {
         return TransactionSynchronizationManager.isActualTransactionActive();
      }
   }

   protected final Class<T> entityClass;

   /** The entity type (same as entityClass). */
   protected final Class<T> type;

   @PersistenceContext
   protected EntityManager manager;

   protected EntityTransaction transaction;

   /** Set only in user-managed mode when built from a database service. */
   protected DatabaseService dbService;

   public EntityAdapter(Class<T> entityClass) {
      this.entityClass = entityClass;
      this.type = entityClass;
      this.transaction = new ContainerTransaction();
   }

   public EntityAdapter(Class<T> entityClass, DatabaseService dbService) {
      this(entityClass, dbService.createEntityManager());
      this.dbService = dbService;
   }

   public EntityAdapter(Class<T> entityClass, EntityManager manager) {
      this(entityClass, manager, manager.getTransaction());
   }

   public EntityAdapter(Class<T> entityClass, EntityManager manager, EntityTransaction transaction) {
      this.entityClass = entityClass;
      this.type = entityClass;
      this.manager = manager;
      this.transaction = transaction;
   }

   /** Init method of container-managed repository beans: checks the injected manager. */
   public void initContainerEntityManager() {
      if (manager == null) {
         throw new IllegalStateException("No EntityManager injected into repository of " + type.getName());
      }
      if (transaction == null) {
         transaction = new ContainerTransaction();
      }
   }

   /** Closes the repository's own entity manager (user-managed mode); does nothing in container mode. */
   public void close() {
      if (!(transaction instanceof ContainerTransaction) && manager != null && manager.isOpen()) {
         if (transaction != null && transaction.isActive()) {
            transaction.rollback();
         }
         manager.close();
      }
   }

   public EntityManager getManager() {
      return manager;
   }

   public void setManager(EntityManager manager) {
      this.manager = manager;
   }

   @Override
   public Class<T> getType() {
      return type;
   }

   @Override
   public void create(T entity) {
      boolean own = beginOwn();
      manager.persist(entity);
      commitOwn(own);
   }

   @Override
   public T update(T entity) {
      boolean own = beginOwn();
      T merged = manager.merge(entity);
      commitOwn(own);
      return merged;
   }

   @Override
   public void remove(T entity) {
      boolean own = beginOwn();
      manager.remove(manager.contains(entity) ? entity : manager.merge(entity));
      commitOwn(own);
   }

   /**
    * User-managed mode: a write made while the repository's own transaction is not active runs in
    * a transaction of its own, committed at once. Returns whether such a transaction was begun.
    */
   private boolean beginOwn() {
      if (transaction instanceof ContainerTransaction || transaction == null || transaction.isActive()) {
         return false;
      }
      transaction.begin();
      return true;
   }

   private void commitOwn(boolean own) {
      if (own) {
         transaction.commit();
      }
   }

   @Override
   public T find(Object id) {
      return id == null ? null : manager.find(type, id);
   }

   @Override
   public T getReference(Object id) {
      return manager.getReference(type, id);
   }

   @Override
   public void removeById(Object id) {
      final T entity = find(id);
      if (entity != null) {
         boolean own = beginOwn();
         manager.remove(entity);
         commitOwn(own);
      }
   }

   @Override
   public void refresh(T entity) {
      manager.refresh(entity);
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<T> list() {
      return manager.createQuery("select obj from " + type.getName() + " obj").getResultList();
   }

   @Override
   public int count() {
      final Number n = (Number) manager.createQuery("select count(obj) from " + type.getName() + " obj")
            .getSingleResult();
      return n == null ? 0 : n.intValue();
   }

   @Override
   public Page<T> readPage(int capacity, int startIndex) {
      final Query query = manager.createQuery("select obj from " + type.getName() + " obj order by obj."
            + getIdColumnName());
      return genericReadPage(capacity, startIndex, query);
   }

   /** Reads at most capacity rows of the query's result, from position startIndex on. */
   @SuppressWarnings("unchecked")
   protected <R> Page<R> genericReadPage(int capacity, int startIndex, Query query) {
      query.setFirstResult(Math.max(0, startIndex));
      setQueryMaxResults(query, capacity);
      return new DefaultPage<R>(capacity, startIndex, (List<R>) query.getResultList());
   }

   /** As genericReadPage(int, int, Query), for the select statement of filter. */
   protected <R> Page<R> genericReadPage(int capacity, int startIndex, Filter filter) {
      return genericReadPage(capacity, startIndex, manager.createQuery(filter.prepareStatement()));
   }

   /**
    * The name of the entity's identifier attribute (the field or property carrying @Id or
    * @EmbeddedId, searched up the class hierarchy).
    */
   protected String getIdColumnName() {
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (isId(f)) {
               return f.getName();
            }
         }
         for (Method m : c.getDeclaredMethods()) {
            if (isId(m) && m.getName().startsWith("get") && m.getName().length() > 3) {
               return Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
            }
         }
      }
      throw new IllegalStateException(type.getName() + " has no identifier attribute");
   }

   private static boolean isId(AccessibleObject o) {
      return o.isAnnotationPresent(Id.class) || o.isAnnotationPresent(EmbeddedId.class);
   }

   /** A positive limit caps the rows the query returns; zero or less leaves it unlimited. */
   protected void setQueryMaxResults(Query query, int maxResults) {
      if (maxResults > 0) {
         query.setMaxResults(maxResults);
      }
   }
}
