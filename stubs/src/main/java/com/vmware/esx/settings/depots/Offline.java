/* Stand-in for the host-settings offline depot service: lists the depots (by id) and creates one
 * as a task whose id it returns. */
package com.vmware.esx.settings.depots;

import java.util.Map;

// served through the remote-call runtime like the other services, hence a managed object there

public interface Offline extends com.vmware.vim.binding.vmodl.ManagedObject {

   Map<String, OfflineTypes.Summary> list();

   String create_Task(OfflineTypes.CreateSpec spec);
}
