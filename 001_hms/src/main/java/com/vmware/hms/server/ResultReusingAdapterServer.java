/*
 * Wraps another AdapterServer and merges concurrent identical calls to chosen methods, so only the
 * first runs and the rest reuse its result or fault. invoke wraps each activation and, for a
 * listed method, looks for an equal in-flight wrapper in activationMap, which all threads share
 * under its own lock. If one exists, the caller is queued on it and the delegate is not called;
 * otherwise the wrapper is registered and sent down instead. When the delegate sets the outcome on
 * that wrapper, it leaves the map and replays the outcome to each queued caller.
 */
package com.vmware.hms.server;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationResponseFilter;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.ProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultReusingAdapterServer implements AdapterServer {
   /**
    * Upper bound on callers waiting on one in-flight call; once a queue is full, the next
    * duplicate starts its own call.
    */
   private final int RESULT_REUSE_QUEUE_CAPACITY = 100;
   private final Logger log = LoggerFactory.getLogger("hms.adapterserver");
   /**
    * Maps each in-flight wrapper to itself so a new, equal wrapper can find the existing instance;
    * keys match on method name, target id, session key and arguments, and every access
    * synchronizes on the map.
    */
   private final Map<ReusableResultActivation, ReusableResultActivation> activationMap
         = new HashMap<ReusableResultActivation, ReusableResultActivation>();
   private final AdapterServer adapterServer;
   
   /**
    * Entries are Type.method strings in the form built by the ReusableResultActivation
    * constructor; an empty set sends every request straight to the delegate.
    */
   private Set<String> methodsWithReusableResults = new HashSet<String>();
   /**
    * Optional; without it every wrapper gets the same session key and a warning is logged each
    * time one is built.
    */
   private UserSessionLookup sessionLookup;

   public ResultReusingAdapterServer(AdapterServer adapterServer) {
      this.adapterServer = adapterServer;
   }
   
   public Set<String> getMethodsWithReusableResults() {
      return methodsWithReusableResults;
   }

   public void setMethodsWithReusableResults(Set<String> methodsWithReusableResults) {
      this.methodsWithReusableResults = methodsWithReusableResults;
   }

   public UserSessionLookup getSessionLookup() {
      return sessionLookup;
   }

   public void setSessionLookup(UserSessionLookup sessionLookup) {
      this.sessionLookup = sessionLookup;
   }

   /**
    * Registers the objects in list order through registerManagedObject, which forwards each one to
    * the delegate.
    */
   public synchronized void  setManagedObjects(final List<ManagedObject> mos) {
      for (final ManagedObject mo : mos) {
         registerManagedObject(mo);
      }
   }

   public void invoke(Activation activation,
         final ChainedProcessingStep<Activation, Activation> nextStep,
         final ChainedProcessingStep<Activation, Activation> completionStep) {
      // Built for every request, even ones that will not be reused, because the reuse check reads
      // the method name from it; building it also runs the session lookup.
      final ReusableResultActivation activationWrapper = new ReusableResultActivation(activation);

      if (isActivationResultReusable(activationWrapper)) {
         // The lookup and the insert share one lock, so two equal requests arriving together
         // cannot both miss and both start a call.
         synchronized (activationMap) {
            final ReusableResultActivation currentActivationWrapper = activationMap.get(activationWrapper);

            if (currentActivationWrapper != null) {
               ProcessingStep<Activation> step;
               // With no response filters the queued caller is handed the step after
               // completionStep; with filters it is handed completionStep itself, cast to a
               // ProcessingStep.
               if (getActivationResponseFilters().size() == 0) {
                  step = completionStep.getNextStep();
               } else {
                  step = (ProcessingStep<Activation>) completionStep;
               }
               log.trace("Add processing of " + activationWrapper.getMethodName() + " to activation result queue");
               // Fails only when the in-flight wrapper already holds RESULT_REUSE_QUEUE_CAPACITY
               // waiters: the 101st duplicate falls through, its own wrapper replaces the old one
               // in the map, and it runs its own call.
               final boolean added = currentActivationWrapper.addToQueue(activation, step);
               if (added) {
                  // The processing of the current request will be handled in last step of
                  // the queued activation. Respond to the client (later) with the corresponding result/fault.
                  return;
               }
            }

            log.trace("Start processing of " + activationWrapper.getMethodName() + " with activation result queue");
            activationMap.put(activationWrapper, activationWrapper);

            // Make sure the wrapper is used further down the call chain
            activation = activationWrapper;
         }
      }

      // For a registered wrapper, the delegate later calls setReturnValue or setFault on the
      // wrapper, and that call is what releases the queued callers.
      adapterServer.invoke(activation, nextStep, completionStep);
   }

   public void registerManagedObject(final ManagedObject mo) {
      adapterServer.registerManagedObject(mo);
   }

   public boolean unregisterManagedObject(final ManagedObject mo) {
      return adapterServer.unregisterManagedObject(mo);
   }

   public ManagedObject lookupManagedObject(final String moId) {
      return adapterServer.lookupManagedObject(moId);
   }

   public void addActivationValidator(final ActivationValidator validator) {
      adapterServer.addActivationValidator(validator);
   }

   public void setActivationValidators(final List<ActivationValidator> validators) {
      adapterServer.setActivationValidators(validators);
   }

   public List<ActivationValidator> getActivationValidators() {
      return adapterServer.getActivationValidators();
   }

   public void addActivationResponseFilter(final ActivationResponseFilter filter) {
      adapterServer.addActivationResponseFilter(filter);
   }

   public void setActivationResponseFilters(final List<ActivationResponseFilter> filters) {
      adapterServer.setActivationResponseFilters(filters);
   }

   public List<ActivationResponseFilter> getActivationResponseFilters() {
      return adapterServer.getActivationResponseFilters();
   }

   public String getServerGuid() {
      return adapterServer.getServerGuid();
   }

   /**
    * Only the composed Type.method name decides eligibility; target, session and arguments matter
    * only when matching an in-flight call.
    */
   private boolean isActivationResultReusable(final ReusableResultActivation activation) {
      final String methodName = activation.getMethodName();
      return methodsWithReusableResults.contains(methodName);
   }

   /**
    * Pairs a waiting caller's activation with the step that must receive it once the shared
    * outcome is set.
    */
   private static class ActivationProcessingTuple {
      public final Activation activation;
      public final ProcessingStep<Activation> nextStep;

      public ActivationProcessingTuple(Activation activation, ProcessingStep<Activation> nextStep) {
         this.activation = activation;
         this.nextStep = nextStep;
      }
   }

   /**
    * Activation decorator that also serves as the map key: it records method name, target id,
    * session key and arguments when built, and forwards every Activation call to the wrapped one,
    * except that setReturnValue and setFault also notify the waiters.
    */
   private class ReusableResultActivation implements Activation {
      /**
       * A concurrent queue, because waiters are added under the map lock while the outcome is
       * replayed outside it.
       */
      private final Queue<ActivationProcessingTuple> activationQueue = new LinkedBlockingQueue<ActivationProcessingTuple>();
      private final Activation activation;
      /**
       * Used only to log how long the shared call took.
       */
      private final long creationTime;
      private final String methodName;
      private final String moId;
      private final String sessionKey;
      private final Object[] args;

      public ReusableResultActivation(Activation activation) {
         this.creationTime = System.currentTimeMillis();
         this.activation = activation;
         // Key form is the managed object type's WSDL name, a dot, then the method's WSDL name, so
         // the same method name on two types stays distinct.
         this.methodName = activation.getMethod().getManagedObjectType().getWsdlName() + "."
               + activation.getMethod().getWsdlName();
         // Target reference value, so the same method called on two different objects is never
         // merged.
         this.moId = activation.getTarget()._getRef().getValue();
         UserSession userSession = null;
         if (sessionLookup != null) {
            userSession = sessionLookup.findUserSession(activation);
         } else {
            log.warn("No session lookup available");
         }
         // With no lookup or no session found, all such requests share one fixed key and are told
         // apart only by method, target and arguments.
         this.sessionKey = userSession != null ? userSession.getKey() : "";
         // Captured once; hashCode and equals use this copy of the reference, while getArgs still
         // reads the wrapped activation.
         this.args = activation.getArgs();
      }

      public boolean addToQueue(Activation activation, ProcessingStep<Activation> nextStep) {
         // invoke calls this only while holding the activationMap lock, so the size check and the
         // add are never interleaved with another add.
         if (activationQueue.size() >= RESULT_REUSE_QUEUE_CAPACITY) {
            return false;
         }
         activationQueue.add(new ActivationProcessingTuple(activation, nextStep));
         return true;
      }

      private void processQueuedActivationsResult(Object returnValue) {
         synchronized (activationMap) {
            // Removing first means a request arriving now starts a new call instead of joining a
            // finished one, and no more waiters can join, since only a wrapper found in the map
            // gets them.
            activationMap.remove(this);
         }

         final long duration = System.currentTimeMillis() - creationTime;
         log.trace("Finishing processing of " + methodName + " with queued activations count of " + activationQueue.size()
               + ". Time since activation creation: " + duration + " ms");

         // Every waiter receives the same return object and is processed on this thread in arrival
         // order.
         for (ActivationProcessingTuple activationTuple : activationQueue) {
            activationTuple.activation.setReturnValue(returnValue);
            activationTuple.nextStep.process(activationTuple.activation);
         }
      }

      private void processQueuedActivationsFault(Exception fault) {
         synchronized (activationMap) {
            activationMap.remove(this);
         }

         final long duration = System.currentTimeMillis() - creationTime;
         log.trace("Finishing processing of " + methodName + " with queued activations count of " + activationQueue.size()
               + ". Time since activation creation: " + duration + " ms" + ". Fault: " + fault, fault);
         // Same replay as for a result, with the one fault object passed to every waiter.
         for (ActivationProcessingTuple activationTuple : activationQueue) {
            activationTuple.activation.setFault(fault);
            activationTuple.nextStep.process(activationTuple.activation);
         }
      }

      public String getMethodName() {
         return methodName;
      }

      public String getMoId() {
         return moId;
      }

      public String getSessionKey() {
         return sessionKey;
      }

      @Override
      public int hashCode() {
         // Uses the same four fields that equals compares, so equal wrappers hash alike; each
         // field is folded in with its own multiplier.
         int hash = methodName.hashCode();
         hash = hash * 31 + moId.hashCode();
         hash = hash * 37 + sessionKey.hashCode();
         hash = hash * 41 + getArgsHash();
         return hash;
      }

      @Override
      public boolean equals(final Object obj) {
         if (this == obj) {
            return true;
         } else if (obj == null) {
            return false;
         } else if (!(obj instanceof ReusableResultActivation)) {
            return false;
         }

         // Compares this wrapper's stored arguments with the other's arguments as read live
         // through getArgs.
         final ReusableResultActivation activationWrapper = (ReusableResultActivation)obj;
         final boolean same = activationWrapper.getMethodName().equals(methodName) && activationWrapper.getMoId().equals(moId)
               && activationWrapper.getSessionKey().equals(sessionKey) && equalsArgs(activationWrapper.getArgs());
         return same;
      }

      private int getArgsHash() {
         // Null arguments hash to 0, matching equalsArgs, which treats two null arrays as equal.
         if (args == null) {
            return 0;
         }
         int hash = 1;
         for (int idx = 0; idx < args.length - 1; idx++) {
            final Object arg = args[idx];
            hash = hash * 31 + (arg == null ? 0 : arg.hashCode());
         }
         return hash;
      }

      boolean equalsArgs(Object[] args) {
         // Checks identity first, then null, then length, then each element, where two null
         // elements count as equal.
         if (this.args == args) {
            return true;
         }
         if (args == null) {
            if (this.args == null) {
               return true;
            } else {
               return false;
            }
         }
         if (args.length != this.args.length) {
            return false;
         }
         for (int idx = 0; idx < args.length - 1; idx++) {
            final Object arg = args[idx];
            final Object thisArg = this.args[idx];
            if (arg != thisArg) {
               if (arg == null) {
                  return false;
               }
               if (!arg.equals(thisArg)) {
                  return false;
               }
            }
         }
         return true;
      }

      /* (non-javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#setReturnValue(java.lang.Object)
       */
      public void setReturnValue(Object returnValue) {
         // The wrapped activation receives the value before the queued callers are replayed.
         activation.setReturnValue(returnValue);
         processQueuedActivationsResult(returnValue);
      }

      /* (non-javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#setFault(java.lang.Exception)
       */
      public void setFault(Exception fault) {
         // Same order as setReturnValue: the wrapped activation records the fault first, then the
         // waiters receive it.
         activation.setFault(fault);
         processQueuedActivationsFault(fault);
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getVersion()
       */
      public VmodlVersion getVersion() {
         return activation.getVersion();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getTarget()
       */
      public ManagedObject getTarget() {
         return activation.getTarget();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getMethod()
       */
      public ManagedMethod getMethod() {
         return activation.getMethod();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getArgs()
       */
      public Object[] getArgs() {
         // Reads the wrapped activation live, unlike the stored args used for matching.
         return activation.getArgs();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getSession()
       */
      public Session getSession() {
         return activation.getSession();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getRequest()
       */
      public Request getRequest() {
         return activation.getRequest();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getResponse()
       */
      public Response getResponse() {
         return activation.getResponse();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getReturnValue()
       */
      public Object getReturnValue() {
         return activation.getReturnValue();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getFault()
       */
      public Exception getFault() {
         return activation.getFault();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getFutureArg()
       */
      public Future<?> getFutureArg() {
         return activation.getFutureArg();
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#setFutureArg(com.vmware.vim.vmomi.core.Future)
       */
      public void setFutureArg(Future<?> future) {
         activation.setFutureArg(future);
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getActivationObject(java.lang.String)
       */
      public Object getActivationObject(String key) {
         return activation.getActivationObject(key);
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#putActivationObject(java.lang.String, java.lang.Object)
       */
      public void putActivationObject(String key, Object object) {
         activation.putActivationObject(key, object);
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#findSamlToken(java.util.List)
       */
      public SamlToken findSamlToken(List<X509Certificate> stsCertificates) throws InvalidSignatureException,
            SignatureValidationException {
         return activation.findSamlToken(stsCertificates);
      }

      /* (non-Javadoc)
       * @see com.vmware.vim.vmomi.server.Activation#getTracingSpan()
       */
      public Object getTracingSpan() {
         return activation.getTracingSpan();
      }
   }

   /**
    * Provide the current instance of the {@link VmodlContext}
    */
   public VmodlContext getVmodlContext() {
      // Obtained from the static VmodlContext.getContext rather than from the wrapped server.
      return VmodlContext.getContext();
   }
}
