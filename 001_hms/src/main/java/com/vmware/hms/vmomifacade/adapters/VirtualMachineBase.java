/*
 * Provides a generic base VirtualMachine managed object whose state is persisted as an entity of
 * type T, a subtype of VirtualMachineEntity. The constructors forward the entity class together
 * with either a ready reference or a type, id and entity to PersistentManagedObject. The Info and
 * NIC queries throw NotImplemented. The Future-taking overloads instead deliver that fault through
 * done.setException and return normally.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

/**
 * This TEMPLATE base class is abstract class derives from PersistentManagedObject and implements
 * HMS VirtualMachine managed object
 */
public abstract class VirtualMachineBase<T extends VirtualMachineEntity> extends PersistentManagedObject<T>
      implements VirtualMachine {

   /**
    * Used when the caller already holds the reference; the entity class tells
    * PersistentManagedObject which entity type backs this object.
    */
   protected VirtualMachineBase(Class<T> entityType,
               ManagedObjectReference ref) {
      super(entityType, ref);
   }

   /**
    * This constructor is for cases when we need to create this MO with a different VMODL type.
    */
   protected VirtualMachineBase(Class<T> entityType, String moType,
         String moId, T entity) {
      // Takes the entity itself rather than a reference, alongside the chosen type and id.
      super(entityType, moType, moId, entity);
   }

   /*
    * Methods from VirtualMachine
    */

   @Override
   public Info getInfo() {
      // TODO: implement
      throw new NotImplemented();
   }

   public Info getInfoInternal() {
      // TODO: implement
      throw new NotImplemented();
   }

   public NicNetworkInfo[] getSourceNicNetworkInfo() {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * The fault reaches the caller only through the future, so code that waits on done sees
    * NotImplemented there rather than an exception from this call.
    */
   public void getSourceNicNetworkInfo(
      Future<NicNetworkInfo[]> done)
   {
      // TODO: implement
      done.setException(new NotImplemented());
   }

   public void getTargetNicNetworkInfo(
      Future<NicNetworkInfo[]> done)
   {
      // TODO: implement
      done.setException(new NotImplemented());
   }

   /**
    * The synchronous form throws directly, unlike the Future overload just above it.
    */
   public NicNetworkInfo[] getTargetNicNetworkInfo() {
      // TODO: implement
      throw new NotImplemented();
   }
}
