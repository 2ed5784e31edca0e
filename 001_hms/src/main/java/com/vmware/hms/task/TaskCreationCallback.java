/*
 * Receives either the reference of a newly created task or the fault that stopped it from being
 * created.
 */
package com.vmware.hms.task;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface TaskCreationCallback {
   void onCreate(ManagedObjectReference task);

   void onCreateFailed(Exception fault);
}
