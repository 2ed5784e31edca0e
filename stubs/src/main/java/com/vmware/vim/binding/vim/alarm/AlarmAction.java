/* Stand-in for the virtualization API binding type alarm.AlarmAction: data object (plain bean) */

package com.vmware.vim.binding.vim.alarm;

public class AlarmAction {
}
