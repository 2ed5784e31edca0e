/* Stand-in for the remote-call runtime's activation: one call on a server-side managed object on
 * its way through the pipeline (target, method, arguments ending with the call's Future, session,
 * request, and the outcome once known). */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;

public interface Activation {
   void setReturnValue(Object returnValue);

   void setFault(Exception fault);

   VmodlVersion getVersion();

   ManagedObject getTarget();

   ManagedMethod getMethod();

   Object[] getArgs();

   Session getSession();

   Request getRequest();

   Response getResponse();

   Object getReturnValue();

   Exception getFault();

   Future<?> getFutureArg();

   void setFutureArg(Future<?> future);

   Object getActivationObject(String key);

   void putActivationObject(String key, Object object);

   /** The SAML token sent with the call, validated against the given STS certificates; null if none. */
   SamlToken findSamlToken(List<X509Certificate> stsCertificates)
         throws InvalidSignatureException, SignatureValidationException;

   Object getTracingSpan();
}
