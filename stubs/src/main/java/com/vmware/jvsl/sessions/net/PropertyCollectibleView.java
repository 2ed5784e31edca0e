/* Stand-in for the session library's views whose server has a property collector. */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.pcm.PropertyCollectorManager;

public interface PropertyCollectibleView {
   PropertyCollectorManager getPropertyCollectorManager();
}
