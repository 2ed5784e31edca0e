/* Stand-in for the persistence library's handle on the current persistence context. */
package com.vmware.jvsl.persistence;

public interface PersistenceContext {

   /** Writes the pending changes of the current transaction's entity manager to the database. */
   void flush();
}
