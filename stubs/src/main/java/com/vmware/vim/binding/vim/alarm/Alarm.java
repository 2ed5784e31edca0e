/* Stand-in for the virtualization API binding type alarm.Alarm: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.alarm;

public interface Alarm extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   void remove();
   com.vmware.vim.binding.vim.alarm.AlarmInfo getInfo();
}
