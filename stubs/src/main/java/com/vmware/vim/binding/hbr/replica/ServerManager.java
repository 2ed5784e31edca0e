/* Stand-in for the replication (HBR) server's generated API: ServerManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ServerManager extends ManagedObject {
   ManagedObjectReference cleanupServiceDirectory(String[] arg0, boolean arg1);
   ManagedObjectReference generateSupportBundle();
   Binary supportBundleChunk(String key, long offset, int size);
   void changeLoglevel(String module, String level);
   String[] getLogModules();
   void getMetricsAndEvents(Future<String[]> arg0);
}
