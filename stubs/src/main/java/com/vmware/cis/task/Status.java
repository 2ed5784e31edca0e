/* Stand-in for the state of a service-API task. The host stand-in finishes tasks at once, so a task is
 * either succeeded or failed. */
package com.vmware.cis.task;

public enum Status {
   SUCCEEDED,
   FAILED
}
