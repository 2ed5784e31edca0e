/* Stand-in for the replication server's generated API (hms): Issue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public class Issue {
   public Exception fault;
   public String issueType;
   public String severity;
   public ManagedObjectReference targetObject;
   public String targetObjectName;
   public Calendar triggeredTime;

   public Exception getFault() {
      return fault;
   }
   public void setFault(Exception fault) {
      this.fault = fault;
   }
   public String getIssueType() {
      return issueType;
   }
   public void setIssueType(String issueType) {
      this.issueType = issueType;
   }
   public String getSeverity() {
      return severity;
   }
   public void setSeverity(String severity) {
      this.severity = severity;
   }
   public ManagedObjectReference getTargetObject() {
      return targetObject;
   }
   public void setTargetObject(ManagedObjectReference targetObject) {
      this.targetObject = targetObject;
   }
   public String getTargetObjectName() {
      return targetObjectName;
   }
   public void setTargetObjectName(String targetObjectName) {
      this.targetObjectName = targetObjectName;
   }
   public Calendar getTriggeredTime() {
      return triggeredTime;
   }
   public void setTriggeredTime(Calendar triggeredTime) {
      this.triggeredTime = triggeredTime;
   }

   public static enum Severity {
      error, warning;
   }
}
