/*
 * Stand-in for the helper library's generic repository of one entity type.
 */
package com.vmware.jvsl.persistence;

public interface Repository<T> {

   /** Stores a new entity. */
   void create(T entity);

   /** Writes the state of an entity back. */
   T update(T entity);

   /** Deletes an entity. */
   void remove(T entity);
}
