/* Stand-in for the persistence library's result page: one slice of a query result, with the
 * capacity and start index it was read with. */
package com.vmware.jvsl.persistence;

import java.util.List;

public interface Page<T> {

   /** The number of rows asked for. */
   int capacity();

   /** The position of the first row of this page in the whole result. */
   int startIndex();

   /** The rows of this page, at most capacity of them. */
   List<T> content();
}
