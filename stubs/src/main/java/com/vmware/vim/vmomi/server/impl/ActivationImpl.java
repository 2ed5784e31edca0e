/* Stand-in for the remote-call runtime's activation: one call on a server-side managed object.
 * The last argument slot holds the call's Future. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivationImpl implements Activation {
   private final VmodlVersion version;
   private final ManagedObject target;
   private final ManagedMethod method;
   private final Object[] args;
   private final Session session;
   private final Request request;
   private final Response response;
   private final Object tracingSpan;
   private final Map<String, Object> activationObjects = new ConcurrentHashMap<>();
   private volatile Object returnValue;
   private volatile Exception fault;
   private volatile Future<?> futureArg;

   public ActivationImpl(VmodlVersion version, ManagedObject target, ManagedMethod method, Object[] args,
         Session session, Request request, Response response, Object tracingSpan) {
      this.version = version;
      this.target = target;
      this.method = method;
      this.args = args;
      this.session = session;
      this.request = request;
      this.response = response;
      this.tracingSpan = tracingSpan;
      if (args != null && args.length > 0 && args[args.length - 1] instanceof Future) {
         this.futureArg = (Future<?>) args[args.length - 1];
      }
   }

   @Override
   public void setReturnValue(Object returnValue) {
      this.returnValue = returnValue;
   }

   @Override
   public void setFault(Exception fault) {
      this.fault = fault;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   @Override
   public ManagedObject getTarget() {
      return target;
   }

   @Override
   public ManagedMethod getMethod() {
      return method;
   }

   @Override
   public Object[] getArgs() {
      return args;
   }

   @Override
   public Session getSession() {
      return session;
   }

   @Override
   public Request getRequest() {
      return request;
   }

   @Override
   public Response getResponse() {
      return response;
   }

   @Override
   public Object getReturnValue() {
      return returnValue;
   }

   @Override
   public Exception getFault() {
      return fault;
   }

   @Override
   public Future<?> getFutureArg() {
      return futureArg;
   }

   @Override
   public void setFutureArg(Future<?> future) {
      this.futureArg = future;
      if (args != null && args.length > 0) {
         args[args.length - 1] = future;
      }
   }

   @Override
   public Object getActivationObject(String key) {
      return activationObjects.get(key);
   }

   @Override
   public void putActivationObject(String key, Object object) {
      if (object == null) {
         activationObjects.remove(key);
      } else {
         activationObjects.put(key, object);
      }
   }

   @Override
   public SamlToken findSamlToken(List<X509Certificate> stsCertificates)
         throws InvalidSignatureException, SignatureValidationException {
      String xml = request == null ? null : request.getSamlToken();
      if (xml == null) {
         return null;
      }
      try {
         return new DefaultTokenFactory().parseToken(xml,
               stsCertificates == null ? new X509Certificate[0] : stsCertificates.toArray(new X509Certificate[0]));
      } catch (Exception e) {
         throw new InvalidSignatureException("Invalid token: " + e.getMessage(), e);
      }
   }

   @Override
   public Object getTracingSpan() {
      return tracingSpan;
   }

   @Override
   public String toString() {
      return (method == null ? "?" : method.toString()) + " on "
            + (target == null ? "?" : target._getRef());
   }
}
