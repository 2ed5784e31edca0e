/*
 * Exposes a stored VM entity as an hms VirtualMachine managed object, reading its config file
 * location, disks and vCenter VM reference straight from the entity. Its lifecycle hooks report
 * the object entering or leaving a VM collection: the replication manager's for primary entities,
 * or the replica manager's for secondary ones. Watchers of those collections therefore see it
 * appear and disappear. Subclasses supply getInfo for the concrete side.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.vmomifacade.adapters.VirtualMachineBase;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class VirtualMachineImpl<T extends VirtualMachineEntity> extends VirtualMachineBase<T> implements VirtualMachine, VirtualMachineInt {

   /**
    * Uses one fixed logger name instead of the class name, so every subclass logs under the same
    * category.
    */
   protected final Logger log = LoggerFactory.getLogger("hms.replication.vm");

   protected VirtualMachineImpl(Class<T> entityType, T entity) {
      // The entity must not be null, because its mo value is read here. That value becomes this
      // object's id under the hms VirtualMachine type name.
      super(entityType, getVmodlTypeName(VirtualMachine.class), entity.getMoValue(), entity);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      if ( entity instanceof PrimaryVirtualMachineEntity ) {
         // Primary entities join the vms collection of the single replication manager object, and
         // the enter record is sent only after super.onCreate has run.
         changeMonitor.onCollectionChange(this._getRef(), ChangeRecord.CollectionChangeType.enter, new MoRef(ReplicationManager.class, "replication-manager"), ReplicationManager.Collections.vms.name());
      } else if ( entity instanceof SecondaryVirtualMachineEntity ) {
         changeMonitor.onCollectionChange(this._getRef(), ChangeRecord.CollectionChangeType.enter, new MoRef(ReplicaManager.class, "replica-manager"), ReplicaManager.Collections.vms.name());
      } else {
         log.warn("Unknown virtual machine entity type created: " + entity.getClass().getCanonicalName() + ". VM MoID: " + entity.getMoValue());
      }
   }

   @Override
   public void onRemove() {
      if ( entity instanceof PrimaryVirtualMachineEntity ) {
         // The leave record is sent before super.onRemove, the reverse of the order in onCreate.
         // An entity of neither subtype only logs a warning and reports no change.
         changeMonitor.onCollectionChange(this._getRef(), ChangeRecord.CollectionChangeType.leave, new MoRef(ReplicationManager.class, "replication-manager"), ReplicationManager.Collections.vms.name());
      } else if ( entity instanceof SecondaryVirtualMachineEntity ) {
         changeMonitor.onCollectionChange(this._getRef(), ChangeRecord.CollectionChangeType.leave, new MoRef(ReplicaManager.class, "replica-manager"), ReplicaManager.Collections.vms.name());
      } else {
         log.warn("Unknown virtual machine entity type deleted: " + entity.getClass().getCanonicalName() + ". VM MoID: " + entity.getMoValue());
      }
      super.onRemove();
   }

   @Override
   public DatastorePath getConfigFileLocation() {
      return entity.getConfigFileLocation();
   }

   @Override
   public Disk[] getIncludedDisks() {
      return entity.getIncludedDisks();
   }

   @Override
   public int[] getExcludedDisks() {
      return entity.getExcludedDisks();
   }

   @Override
   public ManagedObjectReference getVm() {
      // Builds a new reference of the vCenter VirtualMachine type from the stored vCenter id on
      // every call, so it names the backing VM, not this hms object.
      return new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, entity.getVcVmMoId());
   }

   @Override
   public abstract void getInfo(Future<Info> _completion);

   public void getInfoInternal(Future<Info> _completion) {
      // Dispatches to the subclass's getInfo, which delivers its result through the same future.
      getInfo(_completion);
   }

   @Override
   public List<Disk> getDisks() {
     return entity.getHmsDisks();
   }

   public DiskSpaceRequirementInfo[] getDisksSpaceRequirementInfo() {
      throw new NotImplemented();
   }

}
