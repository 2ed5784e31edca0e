/* Stand-in for the remote-call runtime's facts about one client call, for result interceptors. */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public interface InvocationContext {
   ManagedObjectReference getTarget();

   Method getMethod();

   InetSocketAddress getRemoteAddress();
}
