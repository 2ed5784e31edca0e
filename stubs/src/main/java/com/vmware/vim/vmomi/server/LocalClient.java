/* Stand-in for the remote-call runtime's in-process client: stubs whose calls go through the
 * server's own validation and invocation steps without HTTP. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.session.Session;

public interface LocalClient {
   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref, VmodlVersion version,
         Session session);
}
