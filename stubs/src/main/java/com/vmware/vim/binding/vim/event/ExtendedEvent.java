/* Stand-in for the virtualization API binding type event.ExtendedEvent: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

public class ExtendedEvent extends com.vmware.vim.binding.vim.event.GeneralEvent {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference managedObject;
   public com.vmware.vim.binding.vim.event.ExtendedEvent.Pair[] data;
   public String eventTypeId;
   /**
    * In the API, message belongs to GeneralEvent; this stub puts it on ExtendedEvent instead, so
    * GeneralEvent has no message.
    */
   public String message;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getManagedObject() { return managedObject; }
   public void setManagedObject(com.vmware.vim.binding.vmodl.ManagedObjectReference managedObject) { this.managedObject = managedObject; }
   public com.vmware.vim.binding.vim.event.ExtendedEvent.Pair[] getData() { return data; }
   public void setData(com.vmware.vim.binding.vim.event.ExtendedEvent.Pair[] data) { this.data = data; }
   public String getEventTypeId() { return eventTypeId; }
   public void setEventTypeId(String eventTypeId) { this.eventTypeId = eventTypeId; }
   public String getMessage() { return message; }
   public void setMessage(String message) { this.message = message; }

   public static class Pair {
      public String key;
      public String value;
      public String getKey() { return key; }
      public void setKey(String key) { this.key = key; }
      public String getValue() { return value; }
      public void setValue(String value) { this.value = value; }
   }
}
