/* Stand-in for the helper library's audit context of one API operation: the method called (as
 * "ManagedObjectType.method"), the task it started (if any) and its result, kept per thread in the
 * session library's thread storage until the operation is audited. */
package com.vmware.jvsl.util;

public class AuditDiagnosticContext {

   private final String methodName;
   private final String userName;
   private volatile String taskId;
   private volatile String result;

   public AuditDiagnosticContext(String methodName, String userName) {
      this.methodName = methodName;
      this.userName = userName;
   }

   public String getMethodName() {
      return methodName;
   }

   public String getUserName() {
      return userName;
   }

   public String getTaskId() {
      return taskId;
   }

   public void setTaskId(String taskId) {
      this.taskId = taskId;
   }

   public String getResult() {
      return result;
   }

   public void setResult(String result) {
      this.result = result;
   }

   @Override
   public String toString() {
      return "method=" + methodName + ", user=" + userName + (taskId != null ? ", task=" + taskId : "")
            + (result != null ? ", result=" + result : "");
   }
}
