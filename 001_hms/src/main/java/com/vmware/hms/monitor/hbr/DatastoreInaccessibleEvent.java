/*
 * Event raised when an HBR server's datastore becomes inaccessible. It builds an HmsEvent keyed
 * datastoreInaccessibleEvent whose data holds two name/value pairs: the server name and its UUID
 * string.
 */
package com.vmware.hms.monitor.hbr;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class DatastoreInaccessibleEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public DatastoreInaccessibleEvent(String hbrServerName, String hbrServerUuid) {
      super("datastoreInaccessibleEvent");
      super.setData(new ExtendedEvent.Pair[] {
         new HmsEventDataPair("hbrServerName", hbrServerName),
         new HmsEventDataPair("hbrServerUUID", hbrServerUuid)
      });
   }
}
