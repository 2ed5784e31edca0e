/* Stand-in for the remote-call runtime's in-process client: its stubs build activations directly
 * (in the given session and version) and send them through the validation step; completion goes
 * through the given filter step to the local completion step, which finds the caller's future
 * through the correlator. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.impl.StubInvocationHandler;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.impl.ManagedObjectTypeImpl;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.LocalClient;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.PlainBindingInfo;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.Activation;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.UUID;

public class LocalClientImpl implements LocalClient {
   private final AdapterServer adapterServer;
   @SuppressWarnings("rawtypes")
   private final Correlator correlator;
   private final ChainedProcessingStep<Activation, Activation> validationStep;
   private final ChainedProcessingStep<Activation, Activation> completionStep;

   @SuppressWarnings("rawtypes")
   public LocalClientImpl(AdapterServer adapterServer, Correlator correlator,
         ChainedProcessingStep<Activation, Activation> validationStep,
         ChainedProcessingStep<Activation, Activation> completionStep) {
      this.adapterServer = adapterServer;
      this.correlator = correlator;
      this.validationStep = validationStep;
      this.completionStep = completionStep;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref,
         VmodlVersion version, Session session) {
      return StubInvocationHandler.newProxy(type, new LocalHandler(ref, version, session));
   }

   private final class LocalHandler extends StubInvocationHandler {
      private final VmodlVersion version;
      private final Session session;

      LocalHandler(ManagedObjectReference ref, VmodlVersion version, Session session) {
         super(ref);
         this.version = version;
         this.session = session;
      }

      @Override
      @SuppressWarnings("unchecked")
      protected void send(Class<?> type, Method method, Object[] wireArgs, Type[] parameterTypes,
            Type resultType, Future<Object> future, RequestContext context) {
         ManagedObject target = adapterServer.lookupManagedObject(ref.getValue());
         if (target == null) {
            future.setException(new ManagedObjectNotFound(ref));
            return;
         }
         VmodlType t = adapterServer.getVmodlContext().getVmodlTypeMap().getVmodlType(type);
         ManagedMethod mm = t instanceof ManagedObjectTypeImpl
               ? ((ManagedObjectTypeImpl) t).findMethod(method.getName(), wireArgs.length) : null;
         if (mm == null) {
            InvalidRequest fault = new InvalidRequest();
            fault.setMessage("Method " + method.getName() + " not found on " + type.getName());
            future.setException(fault);
            return;
         }
         Request request = new Request();
         request.setTarget(ref);
         request.setMethodName(method.getName());
         request.setBindingInfo(new PlainBindingInfo("local"));
         request.setSessionId(session == null ? null : session.getId());
         if (context != null) {
            RequestContextImpl copy = new RequestContextImpl(context);
            if (context instanceof RequestContextImpl) {
               RequestContextImpl rc = (RequestContextImpl) context;
               copy.setSignInfo(rc.getSignInfo());
               if (rc.getSignInfo() != null && rc.getSignInfo().getSamlToken() != null) {
                  request.setSamlToken(rc.getSignInfo().getSamlToken().toXml());
               }
            }
            request.setRequestContext(copy);
         }
         Object[] args = Arrays.copyOf(wireArgs, wireArgs.length + 1);
         ActivationImpl activation = new ActivationImpl(version, target, mm, args, session, request, null, null);
         String id = UUID.randomUUID().toString();
         activation.putActivationObject(LocalCompletionStep.LOCAL_CALL_ID, id);
         correlator.put(id, future);
         adapterServer.invoke(activation, validationStep, completionStep);
      }
   }
}
