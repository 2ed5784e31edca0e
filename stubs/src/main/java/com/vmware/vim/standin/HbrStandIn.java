/* Stand-in host program (see HostStandIn): one HBR replication server at the path /hbr. It answers
 * for its identity (instance uuid, traffic address), keeps the hosts enabled on it and the
 * replication groups loaded on it in memory, and reports its statistics from them. Host objects and
 * tasks it returns are served too; its tasks are finished when returned. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.GroupStats;
import com.vmware.vim.binding.hbr.replica.Host;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vim.binding.hbr.replica.ServerStats;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HbrStandIn {
   private static final Logger log = LoggerFactory.getLogger(HbrStandIn.class);

   private final HostStandIn.Settings settings;
   private final String instanceUuid;
   private final Calendar started = Calendar.getInstance();
   private final Map<String, ManagedObjectReference> hosts = new LinkedHashMap<>();
   private final Map<String, ManagedObjectReference> groups = new LinkedHashMap<>();
   private final Map<String, String> logLevels = new LinkedHashMap<>();
   private final AtomicLong ids = new AtomicLong();
   private CallPipeline pipeline;
   private ManagedObjectReference storageManager;
   private ManagedObjectReference propertyCollector;

   HbrStandIn(HostStandIn.Settings settings, Inventory inventory) {
      this.settings = settings;
      this.instanceUuid = UUID.nameUUIDFromBytes(("hbr:" + settings.host + ":" + settings.site).getBytes()).toString();
      logLevels.put("hbrsrv", "info");
      logLevels.put("Default", "info");
   }

   void register(CallPipeline p) {
      this.pipeline = p;
      storageManager = p.register(StorageManager.class, "HbrStorageManager", new Storage());
      propertyCollector = new ManagedObjectReference("PropertyCollector", "HbrPropertyCollector");
      p.register(ReplicationManager.class, "HbrServer", new Server());
      p.register(SessionManager.class, "HbrSessionManager", new Object());
   }

   private ManagedObjectReference finishedTask(Object result) {
      final TaskInfo info = new TaskInfo();
      ManagedObjectReference ref = pipeline.register(Task.class, "hbr-task-" + ids.incrementAndGet(), new Object() {
         @SuppressWarnings("unused")
         public TaskInfo getInfo() {
            return info;
         }
      });
      info.state = TaskInfo.State.success;
      info.result = result;
      info.progress = 100;
      return ref;
   }

   public final class Server {
      public String getReplicationTrafficIpAddress() {
         return settings.host;
      }

      public ManagedObjectReference getStorageManager() {
         return storageManager;
      }

      public ManagedObjectReference getPropertyCollector() {
         return propertyCollector;
      }

      public ManagedObjectReference[] getReplicationGroups() {
         synchronized (groups) {
            return groups.values().toArray(new ManagedObjectReference[0]);
         }
      }

      public ServerDetails getServerDetails() {
         ServerDetails d = new ServerDetails();
         d.instanceUUID = instanceUuid;
         d.instanceName = "hbr-" + settings.site;
         d.version = "9.0.0";
         d.buildNumber = 1;
         return d;
      }

      public ServerStats getServerStats() {
         ServerStats s = new ServerStats();
         synchronized (groups) {
            s.numGroups = groups.size();
         }
         s.startCounterCollect = started;
         return s;
      }

      public GroupStats[] queryGroupsStats(String[] groupIds) {
         List<GroupStats> result = new ArrayList<>();
         synchronized (groups) {
            for (String id : groupIds == null ? new String[0] : groupIds) {
               if (groups.containsKey(id)) {
                  GroupStats g = new GroupStats();
                  g.startCounterCollect = started;
                  result.add(g);
               }
            }
         }
         return result.toArray(new GroupStats[0]);
      }

      /** Loads (creates) a replication group from its spec; it is kept until removed. */
      public ManagedObjectReference loadReplicationGroup(GroupSpec spec) {
         if (spec == null || spec.id == null) {
            throw new InvalidArgument("spec");
         }
         synchronized (groups) {
            ManagedObjectReference ref = groups.get(spec.id);
            if (ref == null) {
               ref = pipeline.register(ReplicationGroup.class, "hbr-group-" + spec.id, new Group(spec));
               groups.put(spec.id, ref);
               log.info("Replication group {} loaded on the HBR server", spec.id);
            }
            return finishedTask(ref);
         }
      }

      public String[] getLogModules() {
         synchronized (logLevels) {
            return logLevels.keySet().toArray(new String[0]);
         }
      }

      public void changeLoglevel(String module, String level) {
         synchronized (logLevels) {
            if (!logLevels.containsKey(module)) {
               throw new InvalidArgument("module");
            }
            logLevels.put(module, level);
         }
      }
   }

   /** The storage manager: the hosts enabled on this server. */
   public final class Storage {
      public ManagedObjectReference[] getEnabledHostsList() {
         synchronized (hosts) {
            return hosts.values().toArray(new ManagedObjectReference[0]);
         }
      }

      public ManagedObjectReference enableHost(HostSpec spec) {
         if (spec == null || spec.hostId == null) {
            throw new InvalidArgument("hostId");
         }
         final String hostId = spec.hostId;
         synchronized (hosts) {
            ManagedObjectReference ref = hosts.get(hostId);
            if (ref == null) {
               ref = pipeline.register(Host.class, "hbr-host-" + hostId, new HostObject(hostId));
               hosts.put(hostId, ref);
               log.info("Host {} enabled on the HBR server", hostId);
            }
            return finishedTask(ref);
         }
      }
   }

   /** One replication group: its id, VMs (none served) and replication configuration. */
   public final class Group {
      private final GroupSpec spec;
      private ReplicationConfig config;

      Group(GroupSpec spec) {
         this.spec = spec;
      }

      public String getId() {
         return spec.id;
      }

      public ManagedObjectReference[] getVms() {
         return new ManagedObjectReference[0];
      }

      public synchronized ReplicationConfig getRepConfig() {
         return config;
      }

      public synchronized ManagedObjectReference updateRepConfigV2(ReplicationConfig newConfig) {
         config = newConfig;
         return finishedTask(null);
      }

      public ManagedObjectReference getActiveImage() {
         return null;
      }

      public ManagedObjectReference remove(boolean keepData) {
         synchronized (groups) {
            ManagedObjectReference ref = groups.remove(spec.id);
            if (ref != null) {
               pipeline.unregister(ref.getValue());
            }
         }
         return finishedTask(null);
      }
   }

   public final class HostObject {
      private final String hostId;

      HostObject(String hostId) {
         this.hostId = hostId;
      }

      public String getId() {
         return hostId;
      }

      public ManagedObjectReference remove() {
         synchronized (hosts) {
            ManagedObjectReference ref = hosts.remove(hostId);
            if (ref != null) {
               pipeline.unregister(ref.getValue());
            }
         }
         return finishedTask(null);
      }
   }
}
