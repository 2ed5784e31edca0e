/* Stand-in for the virtualization API binding type cluster.Action: data object (plain bean) */

package com.vmware.vim.binding.vim.cluster;

public class Action {
}
