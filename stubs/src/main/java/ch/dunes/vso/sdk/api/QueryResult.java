/*
 * Stand-in for the orchestration host's SDK: the objects a finder query found.
 */
package ch.dunes.vso.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {

   private final List<Object> elements;

   public QueryResult(List<?> elements) {
      this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
   }

   public List<Object> getElements() {
      return elements;
   }

   public long getTotalCount() {
      return elements.size();
   }
}
