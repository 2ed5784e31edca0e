/* Stand-in for the virtualization API binding type event.EventEx: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

public class EventEx extends com.vmware.vim.binding.vim.event.Event {
   public String eventTypeId;
   public String getEventTypeId() { return eventTypeId; }
   public void setEventTypeId(String eventTypeId) { this.eventTypeId = eventTypeId; }
}
