/* Stand-in for the remote-call runtime's client stub: every proxy made by Client.createStub
 * implements it, so callers can attach a request context to the calls of that stub. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Stub {
   ManagedObjectReference _getRef();

   void _setRequestContext(RequestContext context);

   RequestContext _getRequestContext();
}
