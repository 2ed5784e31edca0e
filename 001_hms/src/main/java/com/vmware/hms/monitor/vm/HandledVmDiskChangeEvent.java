/*
 * Base for the handled disk-change events: passes the subclass's event id to HmsEvent and attaches
 * the disks and vm values as data pairs, in that order.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Base class for handled VM disk change events
 */
public abstract class HandledVmDiskChangeEvent extends HmsEvent {

   private static final long serialVersionUID = 3262192771702950167L;

   public HandledVmDiskChangeEvent(final String id, final String vm, final String disks) {
      super(id);
      setData(new ExtendedEvent.Pair[]{
         new HmsEventDataPair("disks", disks) ,
         new HmsEventDataPair("vm", vm) ,
      });
   }
}
