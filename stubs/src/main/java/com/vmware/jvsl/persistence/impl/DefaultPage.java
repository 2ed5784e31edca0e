/* Stand-in for the persistence library's page: an immutable copy of the rows read. */
package com.vmware.jvsl.persistence.impl;

import com.vmware.jvsl.persistence.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DefaultPage<T> implements Page<T> {

   private final int capacity;
   private final int startIndex;
   private final List<T> content;

   public DefaultPage(int capacity, int startIndex, Collection<T> content) {
      this.capacity = capacity;
      this.startIndex = startIndex;
      this.content = content == null ? Collections.<T>emptyList()
            : Collections.unmodifiableList(new ArrayList<T>(content));
   }

   @Override
   public int capacity() {
      return capacity;
   }

   @Override
   public int startIndex() {
      return startIndex;
   }

   @Override
   public List<T> content() {
      return content;
   }

   @Override
   public String toString() {
      return "Page[start=" + startIndex + ", capacity=" + capacity + ", size=" + content.size() + "]";
   }
}
