/* Stand-in for the service-API task service: reads the state of a task that a service-API call started. */
package com.vmware.cis;

import com.vmware.cis.task.Info;

// served through the remote-call runtime like the other services, hence a managed object there

public interface Tasks extends com.vmware.vim.binding.vmodl.ManagedObject {

   Info get(String task, TasksTypes.GetSpec spec);
}
