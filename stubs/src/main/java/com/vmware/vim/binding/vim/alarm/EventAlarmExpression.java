/* Stand-in for the virtualization API binding type alarm.EventAlarmExpression: data object (plain bean) */

package com.vmware.vim.binding.vim.alarm;

public class EventAlarmExpression extends com.vmware.vim.binding.vim.alarm.AlarmExpression {
   public com.vmware.vim.binding.vim.alarm.EventAlarmExpression.Comparison[] comparisons;
   public com.vmware.vim.binding.vmodl.TypeName eventType;
   public String eventTypeId;
   public com.vmware.vim.binding.vmodl.TypeName objectType;
   public com.vmware.vim.binding.vim.ManagedEntity.Status status;
   public EventAlarmExpression() { }
   public EventAlarmExpression(com.vmware.vim.binding.vim.alarm.EventAlarmExpression.Comparison[] comparisons, com.vmware.vim.binding.vmodl.TypeName eventType, String eventTypeId, com.vmware.vim.binding.vmodl.TypeName objectType, com.vmware.vim.binding.vim.ManagedEntity.Status status) { this.comparisons = comparisons; this.eventType = eventType; this.eventTypeId = eventTypeId; this.objectType = objectType; this.status = status; }
   public com.vmware.vim.binding.vim.alarm.EventAlarmExpression.Comparison[] getComparisons() { return comparisons; }
   public void setComparisons(com.vmware.vim.binding.vim.alarm.EventAlarmExpression.Comparison[] comparisons) { this.comparisons = comparisons; }
   public com.vmware.vim.binding.vmodl.TypeName getEventType() { return eventType; }
   public void setEventType(com.vmware.vim.binding.vmodl.TypeName eventType) { this.eventType = eventType; }
   public String getEventTypeId() { return eventTypeId; }
   public void setEventTypeId(String eventTypeId) { this.eventTypeId = eventTypeId; }
   public com.vmware.vim.binding.vmodl.TypeName getObjectType() { return objectType; }
   public void setObjectType(com.vmware.vim.binding.vmodl.TypeName objectType) { this.objectType = objectType; }
   public com.vmware.vim.binding.vim.ManagedEntity.Status getStatus() { return status; }
   public void setStatus(com.vmware.vim.binding.vim.ManagedEntity.Status status) { this.status = status; }

   /**
    * Comparison is empty here, unlike the public type, where each comparison holds an attribute
    * name, an operator and a value.
    */
   public static class Comparison {
   }
}
