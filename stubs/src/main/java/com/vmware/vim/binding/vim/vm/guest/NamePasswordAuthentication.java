/* Stand-in for the virtualization API binding type vm.guest.NamePasswordAuthentication: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.guest;

public class NamePasswordAuthentication extends com.vmware.vim.binding.vim.vm.guest.GuestAuthentication {
   public String username;
   public String password;
   public NamePasswordAuthentication() { }
   public NamePasswordAuthentication(boolean interactiveSession, String username, String password) { this.interactiveSession = interactiveSession; this.username = username; this.password = password; }
   public String getUsername() { return username; }
   public void setUsername(String username) { this.username = username; }
   public String getPassword() { return password; }
   public void setPassword(String password) { this.password = password; }
}
