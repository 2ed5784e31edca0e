/* Stand-in for the remote-call runtime's interface of tasks that carry a diagnostic context. */
package com.vmware.vim.vmomi.server.common;

import java.util.Map;

public interface DiagnosticContextProvider {
   Map<String, Object> getDiagnosticContext();
}
