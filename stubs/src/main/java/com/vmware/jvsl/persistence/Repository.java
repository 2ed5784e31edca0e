/*
 * Stand-in for the helper library's generic repository of one entity type.
 */
package com.vmware.jvsl.persistence;

import java.util.List;

public interface Repository<T> {

   /** Stores a new entity. */
   void create(T entity);

   /** Writes the state of an entity back. */
   T update(T entity);

   /** Deletes an entity. */
   void remove(T entity);

   /** The entity with this primary key, or null. */
   T find(Object id);

   /** A reference to the entity with this primary key, loaded when first used. */
   T getReference(Object id);

   /** Deletes the entity with this primary key, if there is one. */
   void removeById(Object id);

   /** Reloads the entity's state from the database. */
   void refresh(T entity);

   /** Every entity of the type. */
   List<T> list();

   /** The number of entities of the type. */
   int count();

   /** capacity entities from position startIndex on, in primary key order. */
   Page<T> readPage(int capacity, int startIndex);

   /** The entity type this repository stores. */
   Class<T> getType();
}
