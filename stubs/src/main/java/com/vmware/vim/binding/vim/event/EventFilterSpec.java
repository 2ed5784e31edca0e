/* Stand-in for the virtualization API binding type event.EventFilterSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

public class EventFilterSpec {
   public String[] eventTypeId;
   public com.vmware.vim.binding.vim.event.EventFilterSpec.ByTime time;
   public String[] getEventTypeId() { return eventTypeId; }
   public void setEventTypeId(String[] eventTypeId) { this.eventTypeId = eventTypeId; }
   public com.vmware.vim.binding.vim.event.EventFilterSpec.ByTime getTime() { return time; }
   public void setTime(com.vmware.vim.binding.vim.event.EventFilterSpec.ByTime time) { this.time = time; }

   public static class ByTime {
      public java.util.Calendar beginTime;
      public java.util.Calendar endTime;
      public ByTime() { }
      public ByTime(java.util.Calendar beginTime, java.util.Calendar endTime) { this.beginTime = beginTime; this.endTime = endTime; }
      public java.util.Calendar getBeginTime() { return beginTime; }
      public void setBeginTime(java.util.Calendar beginTime) { this.beginTime = beginTime; }
      public java.util.Calendar getEndTime() { return endTime; }
      public void setEndTime(java.util.Calendar endTime) { this.endTime = endTime; }
   }
}
