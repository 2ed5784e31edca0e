/*
 * Disk-change event with id handledVmDiskAddEvent, carrying the VM and disks strings through the
 * shared base class.
 */
package com.vmware.hms.monitor.vm;

/**
 * Raised when a VM disk addition has been handled.
 *
 */
public class HandledVmDiskAddEvent extends HandledVmDiskChangeEvent {

   private static final long serialVersionUID = 128255493460217817L;

   public HandledVmDiskAddEvent(final String vm, final String disks) {
      super("handledVmDiskAddEvent", vm, disks);
   }

}
