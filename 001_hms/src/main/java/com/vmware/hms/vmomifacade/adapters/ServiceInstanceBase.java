/*
 * Supplies the service-instance root object. Content, description, current time and ping are
 * defaults that throw the unchecked NotImplemented fault. The three extra public methods below are
 * not part of ServiceInstance, so they can be reached only through a ServiceInstanceBase
 * reference.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.HmsDescription;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.Calendar;

public abstract class ServiceInstanceBase extends ManagedObjectWithContext implements ServiceInstance {
   protected ServiceInstanceBase(ManagedObjectContext moContext) throws NotInitializedException {
      // Identity is the ServiceInstance VMODL type name with the literal id "service-instance".
      super(getVmodlTypeName(ServiceInstance.class), "service-instance", moContext);
   }

   @Override
   public ServiceInstanceContent getContent() {
      throw new NotImplemented();
   }

   @Override
   public HmsDescription getDescription() {
      throw new NotImplemented();
   }

   @Override
   public Calendar currentTime() {
      throw new NotImplemented();
   }

   @Override
   public void ping() {
      throw new NotImplemented();
   }

   public ServiceInstanceContent getContentInternal() {
      throw new NotImplemented();
   }

   public HmsDescription getDescriptionInternal() {
      throw new NotImplemented();
   }

   public Group.UpdateStats getGroupUpdateStats() {
      throw new NotImplemented();
   }
}
