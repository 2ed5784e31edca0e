/*
 * Abstract base for an Hbr server managed object that keeps its state in an HbrServerEntity
 * through PersistentManagedObject. Every interface operation it provides throws NotImplemented, so
 * a subclass supports only the operations it overrides. A subclass must also implement
 * checkInternallyManaged, unregister and getHbrServer.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.HmsTask;
import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HbrServerStats;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrUnregistrationFault;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.concurrent.ExecutionException;

public abstract class HbrServerInt
extends PersistentManagedObject<HbrServerEntity>
implements HbrServer
{
   /**
    * Computed once from the HbrServer interface. The constructor that takes an entity repeats the
    * same getVmodlTypeName call instead of reading this field.
    */
   public final static String MO_TYPE = getVmodlTypeName(HbrServer.class);


   /**
    * Starts from a new, empty entity whose MoValue is the given moId, so the entity and the
    * managed object id agree from the start.
    */
   public HbrServerInt(String moId) {
      super(HbrServerEntity.class, MO_TYPE, moId);

      entity = new HbrServerEntity();
      entity.setMoValue(moId);
   }

   /**
    * The object id is read from the stored entity, so state must not be null: evaluating
    * state.getMoValue() as a super argument throws NullPointerException before any field is set.
    */
   public HbrServerInt(HbrServerEntity state) {
      super(HbrServerEntity.class, getVmodlTypeName(HbrServer.class), state.getMoValue(), state);

      entity = state;
   }

   @Override
   public ExtendedInfo getInfo() {
      throw new NotImplemented();
   }

   public HbrServerStats getStats() {
      throw new NotImplemented();
   }

   public ExtendedInfo getInfoInternal() {
      throw new NotImplemented();
   }

   public HbrServerStats getStatsInternal() {
      throw new NotImplemented();
   }

   public void setName(String newName) {
      throw new NotImplemented();
   }

   public ManagedObjectReference setConnectionParams(String managementUri, String thumbprint)
   throws ConnectionFault, InternallyManagedHbrFault {
      throw new NotImplemented();
   }

   public void enableOrDisableNewReplications(boolean enable) {
      throw new NotImplemented();
   }

   /**
    * For internally managed Hbr server return a String that contains the name of the Hbr server, if
    * not internally managed throw InternallyManagedHbrFault.
    *
    * @return the name of the Hbr server, if it is internally managed.
    * @throws InternallyManagedHbrFault
    */
   public abstract String checkInternallyManaged()
   throws InternallyManagedHbrFault;

   /**
    * deleteGroupsTimeoutMillis is a boxed Long, so implementations can receive null for it, unlike
    * the int arguments.
    */
   public abstract void unregister(
      int deletionMode,
      int deleteGroupsTaskBatchSize,
      Long deleteGroupsTimeoutMillis,
      HmsTask task)
   throws
   ConnectionFault,
   HbrUnregistrationFault;

   /**
    * For non-internally managed HbrServer only.
    *
    * @throws ExecutionException
    * @throws InterruptedException
    */
   public abstract com.vmware.hms.net.HbrServer getHbrServer()
   throws InterruptedException, ExecutionException;

}
