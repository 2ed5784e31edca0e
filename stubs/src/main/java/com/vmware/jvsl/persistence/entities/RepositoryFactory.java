/* Stand-in for the persistence library's repository lookup: finds, among the given repositories,
 * the one storing an entity type (the one for exactly that type, else the one for its nearest
 * stored supertype). */
package com.vmware.jvsl.persistence.entities;

import com.vmware.jvsl.persistence.Repository;

import java.util.ArrayList;
import java.util.List;

public class RepositoryFactory {

   private final List<Repository> repositories;

   public RepositoryFactory(List<Repository> repositories) {
      this.repositories = new ArrayList<>(repositories);
   }

   /** IllegalArgumentException when no repository stores the type. */
   public Repository getRepository(Class entityType) {
      for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Repository r : repositories) {
            if (r != null && c.equals(r.getType())) {
               return r;
            }
         }
      }
      throw new IllegalArgumentException("No repository for " + (entityType == null ? null : entityType.getName()));
   }
}
