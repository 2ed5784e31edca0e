/* Stand-in for the virtualization API binding type event.Event: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

/**
 * Holds only some of the API's Event properties; host, datacenter and computeResource, for
 * example, are absent.
 */
public class Event {
   public int key;
   public com.vmware.vim.binding.vim.event.VmEventArgument vm;
   public String fullFormattedMessage;
   public int chainId;
   public java.util.Calendar createdTime;
   public String userName;
   public int getKey() { return key; }
   public void setKey(int key) { this.key = key; }
   public com.vmware.vim.binding.vim.event.VmEventArgument getVm() { return vm; }
   public void setVm(com.vmware.vim.binding.vim.event.VmEventArgument vm) { this.vm = vm; }
   public String getFullFormattedMessage() { return fullFormattedMessage; }
   public void setFullFormattedMessage(String fullFormattedMessage) { this.fullFormattedMessage = fullFormattedMessage; }
   public int getChainId() { return chainId; }
   public void setChainId(int chainId) { this.chainId = chainId; }
   public java.util.Calendar getCreatedTime() { return createdTime; }
   public void setCreatedTime(java.util.Calendar createdTime) { this.createdTime = createdTime; }
   public String getUserName() { return userName; }
   public void setUserName(String userName) { this.userName = userName; }
}
