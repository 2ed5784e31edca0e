/* Stand-in for the virtualization API binding type alarm.AlarmManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.alarm;

public interface AlarmManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference create(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, com.vmware.vim.binding.vim.alarm.AlarmSpec spec);
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getAlarm(com.vmware.vim.binding.vmodl.ManagedObjectReference entity);
}
