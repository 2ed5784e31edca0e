/* Stand-in for the remote-call runtime's adapter server: the registry of server-side managed
 * objects (by id) with the validators and response filters of their calls. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;

import java.util.List;

public interface AdapterServer {
   /** Gives the activation its Future (completion goes to completionStep) and passes it to nextStep. */
   void invoke(Activation activation, ChainedProcessingStep<Activation, Activation> nextStep,
         ChainedProcessingStep<Activation, Activation> completionStep);

   void registerManagedObject(ManagedObject mo);

   boolean unregisterManagedObject(ManagedObject mo);

   ManagedObject lookupManagedObject(String moId);

   void addActivationValidator(ActivationValidator validator);

   void setActivationValidators(List<ActivationValidator> validators);

   List<ActivationValidator> getActivationValidators();

   void addActivationResponseFilter(ActivationResponseFilter filter);

   void setActivationResponseFilters(List<ActivationResponseFilter> filters);

   List<ActivationResponseFilter> getActivationResponseFilters();

   String getServerGuid();

   VmodlContext getVmodlContext();
}
