/* Stand-in for the persistence library's database service: the source of JPA entity managers for
 * repositories and tools, with provider properties and schema export. */
package com.vmware.jvsl.persistence;

import java.util.Map;

import javax.persistence.EntityManager;

public interface DatabaseService {

   EntityManager createEntityManager();

   EntityManager createEntityManager(Map m);

   void setProperty(String key, String value);

   String getProperty(String key);

   void exportSchema(String outputFile, String delimiter, boolean format, boolean script, boolean export,
         boolean justDrop, boolean justCreate);
}
