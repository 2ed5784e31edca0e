/*
 * Keeps the operation ID in the current thread's request context under the key "operationID", so
 * the ID follows whatever context the thread is carrying.
 */
package com.vmware.hms.util;

import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

public class HmsDiagnosticContext extends DiagnosticContext {
   /* (non-Javadoc)
    * @see com.vmware.jvsl.util.DiagnosticContext#getOperationId()
    */
   @Override
   public String getOperationId() {
      RequestContext reqCtx = ThreadLocalStorage.getRequestContext();
      if (reqCtx != null) {
         // Null when the thread has no request context or the context holds no "operationID"
         // entry.
         return (String)reqCtx.get("operationID");
      }
      return null;
   }

   public void setOperationId(String operationId) {
      RequestContext ctx = ThreadLocalStorage.getRequestContext();
      // Creates and installs a context when none exists, so an ID can be set even on a thread that
      // is not serving a request.
      if (ctx == null) {
         ctx = new RequestContextImpl();
         ThreadLocalStorage.setRequestContext(ctx);
      }
      ctx.put("operationID", operationId);
   }

   /* (non-Javadoc)
    * @see com.vmware.jvsl.util.DiagnosticContext#clear()
    */
   @Override
   public void clear() {
      ThreadLocalStorage.clear();
   }
}
