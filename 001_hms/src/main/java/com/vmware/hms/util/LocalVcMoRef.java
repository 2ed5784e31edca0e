/*
 * Managed object reference for the local vCenter that fills in the server GUID from the
 * localVcServerGuid bean when the caller supplies none.
 */
package com.vmware.hms.util;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;

@Deprecated
@Configurable(preConstruction = true)
public class LocalVcMoRef extends MoRef implements ConfigurableObject {

   private static final long serialVersionUID = 1L;

   /**
    * With preConstruction = true, Spring injects this field before the constructor bodies run, so
    * both constructors can read it.
    */
   @Resource(name = "localVcServerGuid")
   String localVcServerGuid;

   public LocalVcMoRef(Class<?> clasz, String moid) {
      super((Class) clasz, moid);
      setServerGuid(localVcServerGuid);
   }

   public LocalVcMoRef(ManagedObjectReference moRef) {
      super(moRef.getType(), moRef.getValue());
      // A server GUID already on the incoming reference wins. Only a null one is replaced by the
      // local GUID.
      setServerGuid(moRef.getServerGuid() != null ? moRef.getServerGuid() :
         localVcServerGuid);
   }
}
