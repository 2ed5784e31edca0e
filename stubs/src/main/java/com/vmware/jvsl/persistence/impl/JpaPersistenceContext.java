/* Stand-in for the persistence library's JPA persistence context: works on the entity manager
 * bound to the current Spring-managed transaction (the shared manager Spring injects). */
package com.vmware.jvsl.persistence.impl;

import com.vmware.jvsl.persistence.PersistenceContext;

import javax.persistence.EntityManager;

public class JpaPersistenceContext implements PersistenceContext {

   @javax.persistence.PersistenceContext
   private EntityManager entityManager;

   public void setEntityManager(EntityManager entityManager) {
      this.entityManager = entityManager;
   }

   @Override
   public void flush() {
      entityManager.flush();
   }
}
