/* Stand-in for the virtualization API binding type alarm.AlarmInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.alarm;

public class AlarmInfo extends com.vmware.vim.binding.vim.alarm.AlarmSpec {
}
