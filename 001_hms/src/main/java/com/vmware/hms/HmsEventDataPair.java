/*
 * Key-value pair for extended event data; both fields are set at construction through the
 * inherited setters.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class HmsEventDataPair extends ExtendedEvent.Pair {
   private static final long serialVersionUID = 1L;

   public HmsEventDataPair(String key, String value) {
      setKey(key);
      setValue(value);
   }
}
