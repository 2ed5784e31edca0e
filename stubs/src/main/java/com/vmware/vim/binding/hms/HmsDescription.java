/* Stand-in for the replication server's generated API (hms): HmsDescription, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class HmsDescription {
   public TypedElementDescription[] eventInfo;

   public TypedElementDescription[] getEventInfo() {
      return eventInfo;
   }
   public void setEventInfo(TypedElementDescription[] eventInfo) {
      this.eventInfo = eventInfo;
   }
}
