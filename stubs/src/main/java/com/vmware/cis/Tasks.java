/* Stand-in for the service-API task service: reads the state of a task that a service-API call started. */
package com.vmware.cis;

import com.vmware.cis.task.Info;

public interface Tasks {

   Info get(String task, TasksTypes.GetSpec spec);
}
