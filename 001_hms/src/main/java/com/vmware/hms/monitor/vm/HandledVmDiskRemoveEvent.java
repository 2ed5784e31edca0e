/*
 * Disk-change event with id handledVmDiskRemoveEvent, carrying the VM and disks strings through
 * the shared base class.
 */
package com.vmware.hms.monitor.vm;

/**
 * Raised when a VM disk removal has been handled.
 *
 */
public class HandledVmDiskRemoveEvent extends HandledVmDiskChangeEvent {

   private static final long serialVersionUID = -1861588103072538611L;

   public HandledVmDiskRemoveEvent(final String vm, final String disks) {
      super("handledVmDiskRemoveEvent", vm, disks);
   }
}
