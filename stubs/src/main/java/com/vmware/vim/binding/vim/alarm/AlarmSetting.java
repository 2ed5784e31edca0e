/* Stand-in for the virtualization API binding type alarm.AlarmSetting: data object (plain bean) */

package com.vmware.vim.binding.vim.alarm;

public class AlarmSetting {
}
