/*
 * Turns a managed object id into a server-side object: loadManagedObject asks IdGenerator for the
 * id's type and dispatches to a type-specific loader. Groups come from the GroupFactory, and
 * virtual machines come from the repository inside a read-only transaction. Tasks, HBR servers and
 * HMS servers are newly constructed from the id on every call. The constructor's collaborators are
 * held for these loaders, chiefly to be passed into new HBR server objects.
 */
package com.vmware.hms.server;

import com.vmware.hms.HmsTask;
import com.vmware.hms.PrimaryVirtualMachineImpl;
import com.vmware.hms.SecondaryVirtualMachineImpl;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.VirtualMachineRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerImpl;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.remote.hbr.HbrServerImpl;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.VmPropertyMonitor;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.sessions.net.ThumbprintCache;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.vmodl.ManagedObject;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Factory that loads {@link ManagedObject}s by their id.
 */
public final class ManagedObjectFactory {
   private final SiteManagerInt siteManager;
   private final ServerRegistryHms serverRegistry;
   private final LocksManager lockManager;
   private final ExecutorService vlsiClientThreadPool;
   private final ThumbprintCache thumbprintCache;
   private final String localThumbprint;
   private final ConfigService configService;
   private final GroupFactory groupFactory;

   /**
    * Field-injected by Spring instead of passed to the constructor, so loadHmsVm works only after
    * the container has wired this bean.
    */
   @Autowired
   private VirtualMachineRepository virtualMachineRepository;

   public ManagedObjectFactory(final SiteManagerInt siteManager,
         final ServerRegistryHms serverRegistry,
         final ReplicationMonitor replicationMonitor,
         final LocksManager lockManager,
         final ExecutorService threadPool,
         final ExecutorService vlsiClientThreadPool,
         final ThumbprintCache thumbprintCache,
         final String localThumbprint,
         final VmPropertyMonitor vmPropertyMonitor,
         final ConfigService configService,
         final GroupFactory groupFactory) {
      this.siteManager = siteManager;
      this.serverRegistry = serverRegistry;
      this.lockManager = lockManager;
      this.vlsiClientThreadPool = vlsiClientThreadPool;
      this.thumbprintCache = thumbprintCache;
      this.localThumbprint = localThumbprint;
      this.configService = configService;
      this.groupFactory = groupFactory;
   }

   /**
    * Returns null both for ids whose type IdGenerator cannot determine and for recognised types
    * that the switch does not handle.
    */
   public ManagedObject loadManagedObject(final String id) {
      final IdGenerator.ManagedObjectIdType moid = IdGenerator.getManagedObjectIdType(id);
      if (moid == null) {
         return null;
      }

      switch (moid) {
      case GROUP:
         return loadGroup(id);
      case HMS_TASK:
         return loadHmsTask(id);
      case HBR_SERVER:
         return loadHbrServer(id);
      case HMS_SERVER:
         return loadHmsServer(id);
      case HMS_VM:
         return loadHmsVm(id);
      default:
         return null;
      }
   }

   public Group loadGroup(final String id) {
      return groupFactory.loadGroup(id);
   }

   /**
    * The read-only transaction covers both the entity lookup and its wrapping.
    */
   @Transactional(readOnly = true)
   public VirtualMachine loadHmsVm(final String id) {
      final Object vmEntity = virtualMachineRepository.find(id);
      // A missing VM yields null, not an exception.
      if (vmEntity == null) {
         return null;
      }
      // the VM's accessors (getIncludedDisks, getDisks) read its disks after the transaction ends
      ((VirtualMachineEntity) vmEntity).getDisks().size();

      if (vmEntity instanceof PrimaryVirtualMachineEntity) {
         return new PrimaryVirtualMachineImpl((PrimaryVirtualMachineEntity) vmEntity);
      }

      // Any entity that is not primary is cast to secondary, so the repository must hold only
      // these two kinds.
      return new SecondaryVirtualMachineImpl((SecondaryVirtualMachineEntity) vmEntity);
   }

   public HmsTask loadHmsTask(final String id) {
      // A new task object is built and loaded on each call; nothing is cached between lookups.
      final HmsTask task = new HmsTask(id);
      task.load();
      return task;
   }

   public HbrServer loadHbrServer(final String id) {
      // Each call builds a fresh HBR server around the shared registry, lock manager, client
      // thread pool, local thumbprint and config service.
      final HbrServerImpl hbrServerImpl = new HbrServerImpl(id, serverRegistry, lockManager, vlsiClientThreadPool,
            localThumbprint, configService);
      return hbrServerImpl;
   }

   public HmsServer loadHmsServer(final String id) {
      // Only the id is needed to build an HMS server object.
      return new HmsServerImpl(id);
   }
}
