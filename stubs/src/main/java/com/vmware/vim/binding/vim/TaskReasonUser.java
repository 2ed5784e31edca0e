/* Stand-in for the virtualization API binding type TaskReasonUser: data object (plain bean) */

package com.vmware.vim.binding.vim;

public class TaskReasonUser extends com.vmware.vim.binding.vim.TaskReason {
   public String userName;
   public String getUserName() { return userName; }
   public void setUserName(String userName) { this.userName = userName; }
}
