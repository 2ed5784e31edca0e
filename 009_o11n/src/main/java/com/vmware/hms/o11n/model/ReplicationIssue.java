/*
 * Describes one replication problem for the orchestrator: the affected managed object, when it was
 * raised, its type and severity, the fault behind it and the source and destination site UUIDs.
 * The constructor derives the finder id from the target object's value and the display name from
 * the target name, while the setters change only their own stored fields. Every accessor is
 * exposed as a scripting method, so scripts can both read and rewrite an issue.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

@VsoFinder(name = ReplicationIssue.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents Replication Issue details")
public class ReplicationIssue extends ScriptingObjectExt {

   public static final String TYPE = "ReplicationIssue";
   /**
    * Reference to the managed object the issue refers to
    */
   private ManagedObjectReference targetObject;

   private String targetObjectName;

   private Calendar triggeredTime;

   private String issueType;

   private Exception fault;

   private String severity;

   private String sourceSiteUuid;

   private String destinationSiteUuid;

   public ReplicationIssue(ManagedObjectReference targetObject, String targetObjectName,
         Calendar triggeredTime, String issueType, Exception fault, String severity, String sourceSiteUuid, String destinationSiteUuid) {
      // targetObject must be non-null because its value becomes the id; two issues about the same
      // object therefore share one id.
      setId(targetObject.getValue());
      setName(targetObjectName);

      this.targetObject = targetObject;
      this.targetObjectName = targetObjectName;
      this.triggeredTime = triggeredTime;
      this.issueType = issueType;
      this.fault = fault;
      this.severity = severity;
      this.sourceSiteUuid = sourceSiteUuid;
      this.destinationSiteUuid = destinationSiteUuid;
   }

   @VsoMethod
   public ManagedObjectReference getTargetObject() {
      return targetObject;
   }

   @VsoMethod
   public void setTargetObject(ManagedObjectReference targetObject) {
      // Changing the target does not update the id set in the constructor, so getId() keeps the
      // original object's value.
      this.targetObject = targetObject;
   }

   @VsoMethod
   public String getTargetObjectName() {
      return targetObjectName;
   }

   @VsoMethod
   public void setTargetObjectName(String targetObjectName) {
      // The display name set in the constructor through setName is not changed by this setter.
      this.targetObjectName = targetObjectName;
   }

   @VsoMethod
   public Calendar getTriggeredTime() {
      return triggeredTime;
   }

   @VsoMethod
   public void setTriggeredTime(Calendar triggeredTime) {
      this.triggeredTime = triggeredTime;
   }

   @VsoMethod
   public String getIssueType() {
      return issueType;
   }

   @VsoMethod
   public void setIssueType(String issueType) {
      this.issueType = issueType;
   }

   @VsoMethod
   public Exception getFault() {
      return fault;
   }

   @VsoMethod
   public void setFault(Exception fault) {
      this.fault = fault;
   }

   @VsoMethod
   public String getSeverity() {
      return severity;
   }

   @VsoMethod
   public void setSeverity(String severity) {
      this.severity = severity;
   }

   @VsoMethod
   public String getSourceSiteUuid() {
      return sourceSiteUuid;
   }

   @VsoMethod
   public void setSourceSiteUuid(String sourceSiteUuid) {
      this.sourceSiteUuid = sourceSiteUuid;
   }

   @VsoMethod
   public String getDestinationSiteUuid() {
      return destinationSiteUuid;
   }

   @VsoMethod
   public void setDestinationSiteUuid(String destinationSiteUuid) {
      this.destinationSiteUuid = destinationSiteUuid;
   }

   @Override
   public String toString() {
      // Reads fault.getMessage() directly, so it needs a non-null fault; a fault without a message
      // prints "null".
      return new StringBuilder("ReplicationIssue Name:").append(targetObjectName)
            .append(", cause of error: ").append(fault.getMessage()).toString();
   }

}
