/* Stand-in for the persistence library's query condition: one JPQL predicate over the entity
 * named by an alias. */
package com.vmware.jvsl.persistence.entities;

public interface Condition {

   /** The predicate as JPQL text, with the entity referred to by alias. */
   String toJpql(String alias);
}
