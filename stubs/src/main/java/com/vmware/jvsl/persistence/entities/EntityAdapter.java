/*
 * Stand-in for the helper library's JPA repository base: the generic operations of Repository on
 * the EntityManager that Spring injects (a shared, transaction-bound proxy).
 */
package com.vmware.jvsl.persistence.entities;

import com.vmware.jvsl.persistence.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class EntityAdapter<T> implements Repository<T> {

   protected final Class<T> entityClass;

   @PersistenceContext
   protected EntityManager manager;

   public EntityAdapter(Class<T> entityClass) {
      this.entityClass = entityClass;
   }

   public EntityManager getManager() {
      return manager;
   }

   public void setManager(EntityManager manager) {
      this.manager = manager;
   }

   @Override
   public void create(T entity) {
      manager.persist(entity);
   }

   @Override
   public T update(T entity) {
      return manager.merge(entity);
   }

   @Override
   public void remove(T entity) {
      manager.remove(manager.contains(entity) ? entity : manager.merge(entity));
   }

   /** A positive limit caps the rows the query returns; zero or less leaves it unlimited. */
   protected void setQueryMaxResults(Query query, int maxResults) {
      if (maxResults > 0) {
         query.setMaxResults(maxResults);
      }
   }
}
