/* Stand-in host program (see HostStandIn): one served API on one path (lookup service, SSO admin,
 * token service, VC, HBR server): its adapter server with the managed objects, a session manager and
 * the processing pipeline of the remote-call runtime, run on the request thread. The activation of
 * the call being served is kept for the handlers (session, SAML token); an optional guard may refuse
 * a call before it is invoked (e.g. not logged in). */
package com.vmware.vim.standin;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;
import com.vmware.vim.vmomi.server.http.impl.CorrelationStep;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;
import com.vmware.vim.vmomi.server.http.impl.UnblockResponseStep;
import com.vmware.vim.vmomi.server.http.impl.VmomiServlet;
import com.vmware.vim.vmomi.server.impl.AdapterServerImpl;
import com.vmware.vim.vmomi.server.impl.CompletionStep;
import com.vmware.vim.vmomi.server.impl.Correlator;
import com.vmware.vim.vmomi.server.impl.DispatcherImpl;
import com.vmware.vim.vmomi.server.impl.DispatcherStep;
import com.vmware.vim.vmomi.server.impl.FilterStartStep;
import com.vmware.vim.vmomi.server.impl.InvocationStep;
import com.vmware.vim.vmomi.server.impl.ValidationStartStep;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import java.util.function.Function;

final class CallPipeline {
   private static final ThreadLocal<Activation> CURRENT = new ThreadLocal<>();

   private final String path;
   private final AdapterServerImpl adapterServer = new AdapterServerImpl();
   private final Inventory inventory;
   private volatile Function<Activation, Exception> guard;

   CallPipeline(String path, Inventory inventory) {
      this.path = path;
      this.inventory = inventory;
   }

   /** The activation of the call served on this thread, or null. */
   static Activation current() {
      return CURRENT.get();
   }

   String getPath() {
      return path;
   }

   /** guard gives the fault that refuses a call, or null to let it run. */
   void setGuard(Function<Activation, Exception> guard) {
      this.guard = guard;
   }

   /** Serves handler as the managed object iface under id; returns its reference. */
   ManagedObjectReference register(Class<?> iface, String id, Object handler) {
      ManagedObjectReference ref = new ManagedObjectReference(MoRef.getVmodlTypeName(iface), id);
      register(iface, ref, handler);
      return ref;
   }

   void register(Class<?> iface, ManagedObjectReference ref, Object handler) {
      ManagedObject mo = MoProxy.create(iface, ref, handler, inventory);
      adapterServer.registerManagedObject(mo);
   }

   void unregister(String id) {
      ManagedObject mo = adapterServer.lookupManagedObject(id);
      if (mo != null) {
         adapterServer.unregisterManagedObject(mo);
      }
   }

   boolean isRegistered(String id) {
      return adapterServer.lookupManagedObject(id) != null;
   }

   ServiceImpl createService() {
      return createService(path);
   }

   /** The same objects served on another path as well (e.g. the VC behind its SDK tunnel, at the root). */
   ServiceImpl createService(String servedPath) {
      InvocationStep invocationStep = new InvocationStep(null);
      AbstractProcessingStep<Activation, Activation> currentStep = new AbstractProcessingStep<Activation, Activation>() {
         @Override
         protected Runnable buildTask(final Activation activation) {
            return () -> {
               Function<Activation, Exception> g = guard;
               Exception refusal = g == null ? null : g.apply(activation);
               if (refusal != null) {
                  @SuppressWarnings("unchecked")
                  Future<Object> f = (Future<Object>) activation.getFutureArg();
                  f.setException(refusal);
                  return;
               }
               Activation previous = CURRENT.get();
               CURRENT.set(activation);
               try {
                  getNextStep().process(activation);
               } finally {
                  CURRENT.set(previous);
               }
            };
         }
      };
      currentStep.setNextStep(invocationStep);
      ValidationStartStep validationStartStep = new ValidationStartStep();
      validationStartStep.setNextStep(currentStep);
      validationStartStep.setAdapterServer(adapterServer);
      Correlator<com.vmware.vim.vmomi.server.common.Request> correlator = new Correlator<>();
      CompletionStep completionStep = new CompletionStep();
      completionStep.setNextStep(new UnblockResponseStep(null, correlator));
      completionStep.setAdapterServer(adapterServer);
      FilterStartStep filterStartStep = new FilterStartStep();
      filterStartStep.setNextStep(completionStep);
      filterStartStep.setAdapterServer(adapterServer);
      DispatcherStep dispatcherStep = new DispatcherStep();
      dispatcherStep.setNextStep(validationStartStep);
      dispatcherStep.setCompletionStep(filterStartStep);
      dispatcherStep.setDispatcher(new DispatcherImpl(new SessionManagerImpl(), adapterServer));
      CorrelationStep correlationStep = new CorrelationStep(null, dispatcherStep, correlator);
      ServiceImpl service = new ServiceImpl();
      service.setPath(servedPath);
      service.setServlet(new VmomiServlet(correlationStep));
      return service;
   }
}
