/* Stand-in for the remote-call runtime's client hook on call outcomes: it may replace a result, a
 * fault sent by the server, or a client-side exception before the caller sees it. */
package com.vmware.vim.vmomi.client.ext;

public interface ResultInterceptor {
   Object handleReturnVal(Object returnVal, InvocationContext context);

   Exception handleSoapFault(Exception fault, InvocationContext context);

   Exception handleException(Exception clientEx, InvocationContext context);
}
