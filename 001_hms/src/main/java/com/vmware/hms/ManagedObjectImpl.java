/*
 * Base for managed objects whose only state is one fixed ManagedObjectReference. The reference
 * comes either from the caller or from a type and value, with an optional server id, through
 * MoRef. _getRef hands back that same reference every time.
 */
package com.vmware.hms;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public abstract class ManagedObjectImpl implements ManagedObject {
   private final ManagedObjectReference moRef;

   protected ManagedObjectImpl(ManagedObjectReference moRef) {
      this.moRef = moRef;
   }

   protected ManagedObjectImpl(String type, String value) {
      this.moRef = new MoRef(type, value);
   }

   protected ManagedObjectImpl(String type, String value, String serverId) throws NotInitializedException {
      this.moRef = new MoRef(type, value, serverId);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return this.moRef;
   }

   public static String getVmodlTypeName(Class<?> clasz) {
      return MoRef.getVmodlTypeName(clasz);
   }
}
