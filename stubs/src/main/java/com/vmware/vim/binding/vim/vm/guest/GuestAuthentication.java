/* Stand-in for the virtualization API binding type vm.guest.GuestAuthentication: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.guest;

public class GuestAuthentication {
   public boolean interactiveSession;
   public boolean isInteractiveSession() { return interactiveSession; }
   public void setInteractiveSession(boolean interactiveSession) { this.interactiveSession = interactiveSession; }
}
