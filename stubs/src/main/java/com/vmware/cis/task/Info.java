/* Stand-in for the state of a service-API task: its status and, for a failed task, the error it raised. */
package com.vmware.cis.task;

import com.vmware.vapi.std.errors.StdError;

public class Info {
   private Status status;
   private StdError error;

   public Status getStatus() {
      return status;
   }

   public void setStatus(Status status) {
      this.status = status;
   }

   public StdError getError() {
      return error;
   }

   public void setError(StdError error) {
      this.error = error;
   }

   @Override
   public String toString() {
      return "Info [status=" + status + ", error=" + error + "]";
   }
}
