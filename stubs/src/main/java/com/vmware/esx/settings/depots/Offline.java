/* Stand-in for the host-settings offline depot service: lists the depots (by id) and creates one
 * as a task whose id it returns. */
package com.vmware.esx.settings.depots;

import java.util.Map;

public interface Offline {

   Map<String, OfflineTypes.Summary> list();

   String create_Task(OfflineTypes.CreateSpec spec);
}
