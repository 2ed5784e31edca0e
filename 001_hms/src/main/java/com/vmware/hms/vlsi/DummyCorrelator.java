/*
 * Keeps a single value per thread and ignores the correlator key, so put and remove must run on
 * the same thread. The slot is static, so all instances on a thread share it, and remove returns
 * null when nothing was put.
 */
package com.vmware.hms.vlsi;

import com.vmware.vim.vmomi.server.impl.Correlator;

/**
 * A {@link Correlator} is required by the processing steps. Given correlator is
 * not really used we will use a dummy implementation
 */
public class DummyCorrelator<T> extends Correlator<T> {
   protected static ThreadLocal<Object> value = new ThreadLocal<>();

   public void put(String correlator, T obj) {
      value.set(obj);
   }

   @SuppressWarnings("unchecked")
   public T remove(String correlator) {
      try {
         return (T) value.get();
      } finally {
         value.remove();
      }
   }
}
