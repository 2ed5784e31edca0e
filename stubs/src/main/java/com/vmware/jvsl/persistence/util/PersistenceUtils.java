/* Stand-in for the persistence library's helpers: unproxy returns the real entity behind a
 * Hibernate lazy-loading proxy (loading it if needed), and any other object as it is. */
package com.vmware.jvsl.persistence.util;

import org.hibernate.Hibernate;

public final class PersistenceUtils {

   private PersistenceUtils() {
   }

   public static Object unproxy(Object entity) {
      return Hibernate.unproxy(entity);
   }
}
