/* Stand-in for the remote-call runtime's adapter server: managed objects by id, validators and
 * response filters; invoke gives an activation its server future and starts it. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationResponseFilter;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdapterServerImpl implements AdapterServer {
   private final Map<String, ManagedObject> managedObjects = new ConcurrentHashMap<>();
   private final List<ActivationValidator> validators = new CopyOnWriteArrayList<>();
   private final List<ActivationResponseFilter> responseFilters = new CopyOnWriteArrayList<>();
   private volatile String serverGuid;
   private volatile VmodlContext vmodlContext;

   @Override
   public void invoke(Activation activation, ChainedProcessingStep<Activation, Activation> nextStep,
         ChainedProcessingStep<Activation, Activation> completionStep) {
      activation.setFutureArg(new ServerFutureImpl<Object>(activation, completionStep));
      nextStep.process(activation);
   }

   public void setManagedObjects(List<ManagedObject> mos) {
      for (ManagedObject mo : mos) {
         registerManagedObject(mo);
      }
   }

   @Override
   public void registerManagedObject(ManagedObject mo) {
      managedObjects.put(mo._getRef().getValue(), mo);
      if (serverGuid == null) {
         serverGuid = mo._getRef().getServerGuid();
      }
   }

   @Override
   public boolean unregisterManagedObject(ManagedObject mo) {
      return managedObjects.remove(mo._getRef().getValue(), mo);
   }

   @Override
   public ManagedObject lookupManagedObject(String moId) {
      return moId == null ? null : managedObjects.get(moId);
   }

   @Override
   public void addActivationValidator(ActivationValidator validator) {
      validators.add(validator);
   }

   @Override
   public void setActivationValidators(List<ActivationValidator> list) {
      validators.clear();
      validators.addAll(list);
   }

   @Override
   public List<ActivationValidator> getActivationValidators() {
      return validators;
   }

   @Override
   public void addActivationResponseFilter(ActivationResponseFilter filter) {
      responseFilters.add(filter);
   }

   @Override
   public void setActivationResponseFilters(List<ActivationResponseFilter> filters) {
      responseFilters.clear();
      responseFilters.addAll(filters);
   }

   @Override
   public List<ActivationResponseFilter> getActivationResponseFilters() {
      return responseFilters;
   }

   @Override
   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   @Override
   public VmodlContext getVmodlContext() {
      return vmodlContext != null ? vmodlContext : VmodlContext.getContext();
   }

   public void setVmodlContext(VmodlContext vmodlContext) {
      this.vmodlContext = vmodlContext;
   }
}
