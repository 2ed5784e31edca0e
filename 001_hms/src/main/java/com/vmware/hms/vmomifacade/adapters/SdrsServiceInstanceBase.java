/*
 * Supplies the sdrs-service-instance root object, with defaults for content, server time and ping
 * that throw the unchecked NotImplemented fault. A subclass passes the context and overrides each
 * call it answers.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstance;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstanceContent;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.Calendar;

public abstract class SdrsServiceInstanceBase extends ManagedObjectWithContext implements SdrsServiceInstance {
   protected SdrsServiceInstanceBase(ManagedObjectContext moContext) throws NotInitializedException {
      // Identity is the SdrsServiceInstance VMODL type name with the literal id
      // "sdrs-service-instance".
      super(getVmodlTypeName(SdrsServiceInstance.class), "sdrs-service-instance", moContext);
   }

   @Override
   public SdrsServiceInstanceContent getContent() {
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
}
