/*
 * HMS event of type remoteSiteDownEvent that names the disconnected site in a single data pair.
 */
package com.vmware.hms.net;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * This class defines a remote site down event.
 */
public class RemoteSiteDownEvent
   extends HmsEvent
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor.
    *
    * @param siteName    The remote site that has been disconnected.
    */
   public RemoteSiteDownEvent(String siteName)
   {
      super("remoteSiteDownEvent");
      // The data array always holds exactly one pair with key siteName, and its value is the name
      // as passed, including null.
      ExtendedEvent.Pair pair = new ExtendedEvent.Pair();
      pair.setKey("siteName");
      pair.setValue(siteName);
      setData(new ExtendedEvent.Pair[] {pair});
   }
}
