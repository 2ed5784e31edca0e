/* Stand-in for the virtualization API binding type TaskReason: data object (plain bean) */

package com.vmware.vim.binding.vim;

public class TaskReason {
}
