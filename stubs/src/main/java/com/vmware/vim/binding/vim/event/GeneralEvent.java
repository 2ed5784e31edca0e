/* Stand-in for the virtualization API binding type event.GeneralEvent: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

public class GeneralEvent extends com.vmware.vim.binding.vim.event.Event {
}
