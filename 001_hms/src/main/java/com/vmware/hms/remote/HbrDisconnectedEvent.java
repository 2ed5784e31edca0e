/*
 * HmsEvent keyed hbrDisconnectedEvent whose single data pair, hbrServer, holds the server's name;
 * a null HbrServer throws NullPointerException at hbr.getName().
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.hms.net.HbrServer;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Event on HBR disconnection from HMS
 */
public class HbrDisconnectedEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   public HbrDisconnectedEvent(HbrServer hbr) {
      super("hbrDisconnectedEvent");
      setData(new ExtendedEvent.Pair[] {new HmsEventDataPair("hbrServer", hbr.getName())});
   }
}
