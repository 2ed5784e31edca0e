/*
 * Defines an HmsEvent with the key hbrOutOfSyncEvent that reports an Hbr server being out of sync.
 * Its only data pair is hbrHost, which holds the server's name.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.hms.net.HbrServer;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Event to signalize, that Hbr instance is out of sync.
 */
public class HbrOutOfSyncEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   public HbrOutOfSyncEvent(HbrServer server) {
      super("hbrOutOfSyncEvent");
      setData(new ExtendedEvent.Pair[] {
         new HmsEventDataPair("hbrHost", server.getName())
      });
   }

}
