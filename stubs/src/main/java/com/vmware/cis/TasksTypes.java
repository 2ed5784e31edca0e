/* Stand-in for the data types of the service-API task service (Tasks). */
package com.vmware.cis;

public interface TasksTypes {

   /** What a task query returns besides the task state; the callers pass none (null). */
   class GetSpec {
   }
}
