/*
 * Activation step that gives each request's operation ID an HMS suffix numbered from a shared
 * counter. It then copies session information into the request context. The activation is always
 * marked valid.
 */
package com.vmware.hms.server;

import com.vmware.hms.security.authentication.SessionManagerUtils;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.util.DiagnosticContextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class EnhanceDiagnosticContextValidator implements ActivationValidator {
    /**
     * Static, so all instances share one sequence. The first suffix number handed out is 1, and
     * increments are atomic across concurrent requests.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    @Override
    public void validate(Activation activation, ActivationValidator.Future future) {
        RequestContext requestContext = activation.getRequest().getRequestContext();
        // Without a request context, both the operation ID change and the session copy are
        // skipped, but the activation is still accepted.
        if (requestContext != null) {
            String operationId = DiagnosticContextUtils.getOperationId(requestContext);
            // Only IDs without the suffix are changed, so an ID that already has one is not
            // suffixed again.
            if (DiagnosticContext.hasNotOpIdHMSSuffix(operationId)) {
                requestContext.put("operationID",
                                   DiagnosticContext.appendHMSSuffixToOpId(operationId,
                                                                           counter.incrementAndGet()));
            }
            SessionManagerUtils.populateSessionInfoIntoRequestContext(activation);
        }

        future.setValid();
    }
}
