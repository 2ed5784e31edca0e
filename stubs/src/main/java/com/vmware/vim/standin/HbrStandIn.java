/* Stand-in host program (see HostStandIn): one HBR replication server, the appliance's at the path
 * /hbr or a host's (hbrsrvuw, where the host runs the service) at /hbrsrvuw/<host id>. It answers
 * for its identity (instance uuid, traffic address), keeps the hosts enabled on it, the hosts of
 * each site it takes replication traffic from and the replication groups loaded on it in memory
 * (with the instances the VC's HBR manager made of each, see instanceCreated), and reports
 * its statistics from them (to a host's metrics pump too, as a line when they changed); it keeps
 * the broker token verification info it is given. Host objects, the VMs and disks of a group (as its spec
 * names them) and tasks it returns are served too; its tasks are finished when returned. Its
 * property collector reads the properties of these objects. A VM's replica (configuration files
 * and disks) moves to the datastores a move names; storage DRS's figures of a replica disk are its
 * capacity and the other datastores a host of its datastore mounts (those of a VM: its disks'). A
 * group removed with its data kept stays on its datastore, where a server of the program loads it. Its
 * server manager makes support bundles of what it holds; its broker manager keeps the
 * group-to-server mappings it is given. The server embedded in an appliance VM reads the VM's
 * guest info when told to. A group's one image, test bubble or failover, is made of an instance (see
 * Group.createImage), reverted or committed. */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.hbr.replica.ConfigFileImage;
import com.vmware.vim.binding.hbr.replica.DiskImage;
import com.vmware.vim.binding.hbr.replica.DiskInstance;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.DrmDiskInfo;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.GroupInstanceData;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.GroupStats;
import com.vmware.vim.binding.hbr.replica.Host;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.NetworkStats;
import com.vmware.vim.binding.hbr.replica.PrimaryHostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vim.binding.hbr.replica.ServerManager;
import com.vmware.vim.binding.hbr.replica.ServerStats;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.hbr.replica.SupportBundleInfo;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotFound;
import com.vmware.vim.binding.hbr.replica.fault.StorageNotFound;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.JsonCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HbrStandIn implements PropertyCollectorStandIn.Source {
   private static final Logger log = LoggerFactory.getLogger(HbrStandIn.class);
   /** The replication traffic ports the code names (its defaults): plain and network-encrypted. */
   static final int TRAFFIC_PORT = 31031;
   static final int ENCRYPTED_TRAFFIC_PORT = 32032;

   private final HostStandIn.Settings settings;
   private final String instanceUuid;
   private final Calendar started = Calendar.getInstance();
   private final Map<String, ManagedObjectReference> hosts = new LinkedHashMap<>();
   private final Map<String, ManagedObjectReference> groups = new LinkedHashMap<>();
   private final Map<String, String> logLevels = new LinkedHashMap<>();
   private final Map<String, PrimaryHostSpec[]> primaryHosts = new LinkedHashMap<>();
   /** The support bundles made: key -> the bundle's bytes. */
   private final Map<String, byte[]> bundles = new LinkedHashMap<>();
   /** The broker's group-to-server mappings: group id -> mapping. */
   private final Map<String, GroupServerMappingSpec> mappings = new LinkedHashMap<>();
   /** The brokers' token verification info last given (the server gives all of them each time). */
   private volatile BrokerTokenVerificationSpec[] tokenVerifications = new BrokerTokenVerificationSpec[0];
   /** The metrics line last read by getMetricsAndEvents. */
   private final java.util.concurrent.atomic.AtomicReference<String> metricsRead =
         new java.util.concurrent.atomic.AtomicReference<>();
   /** The guest info keys read from the VM the server runs in. */
   private final Map<String, Object> guestInfo = new LinkedHashMap<>();
   /** The VM the server is embedded in (an appliance's), or null for a server of its own. */
   private final String vm;
   private final String name;
   private final AtomicLong ids = new AtomicLong();
   private final Inventory inventory;
   /** The groups removed with their data kept, by id: on their datastores, for any server of the program. */
   private final Map<String, GroupSpec> keptGroups;
   /** The served objects: id -> handler, id -> type. */
   private final Map<String, Object> served = new java.util.concurrent.ConcurrentHashMap<>();
   private final Map<String, String> servedTypes = new java.util.concurrent.ConcurrentHashMap<>();
   private CallPipeline pipeline;
   /** Writes (null content: removes) a file in the datastores of the VC this program serves. */
   private java.util.function.BiConsumer<String, Object> datastoreFiles = (path, content) -> { };
   /** Where hosts send replication traffic (see listen). */
   private String trafficAddress;
   private final List<java.net.ServerSocket> traffic = new ArrayList<>();
   private ManagedObjectReference storageManager;
   private ManagedObjectReference propertyCollector;

   /** @param hostId the host whose replication server (hbrsrvuw) this is, or null */
   HbrStandIn(HostStandIn.Settings settings, Inventory inventory, String vm, String hostId,
         Map<String, GroupSpec> kept) {
      this.settings = settings;
      this.inventory = inventory;
      this.vm = vm;
      this.keptGroups = kept;
      this.name = settings.site + (vm != null ? "-" + vm : hostId != null ? "-" + hostId : "");
      this.instanceUuid = UUID.nameUUIDFromBytes(("hbr:" + settings.host + ":" + name).getBytes()).toString();
      logLevels.put("hbrsrv", "info");
      logLevels.put("Default", "info");
   }

   void register(CallPipeline p) {
      this.pipeline = p;
      storageManager = serve(StorageManager.class, "HbrStorageManager", new Storage());
      propertyCollector = serve(com.vmware.vim.binding.vmodl.query.PropertyCollector.class, "HbrPropertyCollector",
            new PropertyCollectorStandIn(this));
      Server server = new Server();
      serve(ReplicationManager.class, "HbrServer", server);
      serve(ServerManager.class, "HbrServerManager", server);
      serve(BrokerManager.class, "HbrBrokerManager", new Broker());
      serve(SessionManager.class, "HbrSessionManager", new Sessions());
   }

   String getInstanceUuid() {
      return instanceUuid;
   }

   private ManagedObjectReference serve(Class<?> iface, String id, Object handler) {
      ManagedObjectReference ref = pipeline.register(iface, id, handler);
      served.put(id, handler);
      servedTypes.put(id, ref.getType());
      return ref;
   }

   private void unserve(ManagedObjectReference ref) {
      pipeline.unregister(ref.getValue());
      served.remove(ref.getValue());
      servedTypes.remove(ref.getValue());
      inventory.changed();
   }

   private ManagedObjectReference finishedTask(Object result) {
      return finishedTask(result, null);
   }

   private ManagedObjectReference finishedTask(Object result, Exception error) {
      final TaskInfo info = new TaskInfo();
      ManagedObjectReference ref = serve(Task.class, "hbr-task-" + ids.incrementAndGet(), new TaskObject(info));
      info.state = error == null ? TaskInfo.State.success : TaskInfo.State.error;
      info.error = error;
      info.result = result;
      info.progress = 100;
      inventory.changed();
      return ref;
   }

   /**
    * A host sent an instance of a replicated VM (the VC's HBR manager created it): it becomes the
    * latest instance of the group of that replication id (whose id is the VM's replication id).
    * False when no such group is loaded here.
    */
   boolean instanceCreated(String replicationId, String instanceId, JsonNode sent) {
      ManagedObjectReference ref;
      synchronized (groups) {
         ref = groups.get(replicationId);
      }
      if (ref == null) {
         return false;
      }
      ((Group) served.get(ref.getValue())).instanceCreated(instanceId);
      ((Group) served.get(ref.getValue())).sent.put(instanceId, sent);
      log.info("Instance {} created in replication group {}", instanceId, replicationId);
      inventory.changed();
      return true;
   }

   /**
    * Listens for the hosts' replication traffic on the code's default traffic ports, at an address
    * of its own: when the stand-in serves 127.0.0.1, a loopback address numbered after its port
    * (127.0.P/256.P%256), so that the replication servers of two stand-ins on one machine differ;
    * the n-th host's replication server of the stand-in at 127.n.P/256.P%256. A host sends one line
    * (see sendInstance) and is answered "ok" when the group is loaded here.
    */
   void listen(int port, int n) throws java.io.IOException {
      trafficAddress = n > 0 || "127.0.0.1".equals(settings.host)
            ? "127." + n + "." + (port >> 8) + "." + (port & 0xff) : settings.host;
      for (int trafficPort : new int[] { TRAFFIC_PORT, ENCRYPTED_TRAFFIC_PORT }) {
         final java.net.ServerSocket socket = new java.net.ServerSocket(trafficPort, 50,
               java.net.InetAddress.getByName(trafficAddress));
         traffic.add(socket);
         Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
               try (java.net.Socket c = socket.accept()) {
                  JsonNode sent = JsonCodec.mapper().readTree(new java.io.BufferedReader(new java.io.InputStreamReader(
                        c.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)).readLine());
                  boolean known = instanceCreated(sent.get("replicationId").asText(), sent.get("instanceId").asText(), sent);
                  c.getOutputStream().write((known ? "ok\n" : "no group\n")
                        .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
               } catch (java.io.IOException | RuntimeException e) {
                  log.debug("Replication traffic connection ended: {}", e.toString());
               }
            }
         }, "hbr-traffic-" + trafficAddress + ":" + trafficPort);
         t.setDaemon(true);
         t.start();
      }
   }

   /** Image files are written in the datastores through this writer (the VC of this program's). */
   void writesFilesWith(java.util.function.BiConsumer<String, Object> writer) {
      datastoreFiles = writer;
   }

   void stop() throws java.io.IOException {
      for (java.net.ServerSocket socket : traffic) {
         socket.close();
      }
   }

   /**
    * What a host does when the VC's HBR manager makes an instance of a replicated VM: it sends the
    * instance to the replication server at the address and port the VM's replication configuration
    * names, one line of JSON: the replication and instance ids, the VM's configuration (what its
    * configuration file holds) and the replication id of each replicated disk by device key. True
    * when that server has the group.
    */
   static boolean sendInstance(String address, int port, String replicationId, String instanceId, JsonNode config,
         JsonNode disks) {
      com.fasterxml.jackson.databind.node.ObjectNode sent = JsonCodec.mapper().createObjectNode();
      sent.put("replicationId", replicationId);
      sent.put("instanceId", instanceId);
      sent.set("config", config);
      sent.set("disks", disks);
      try (java.net.Socket c = new java.net.Socket(address, port)) {
         c.getOutputStream().write((sent + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
         return "ok".equals(new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(),
               java.nio.charset.StandardCharsets.US_ASCII)).readLine());
      } catch (java.io.IOException e) {
         log.warn("No replication server at {}:{}: {}", address, port, e.toString());
         return false;
      }
   }

   // ---- the property collector's source: the served objects' getters -----------------------------

   @Override
   public String typeOf(String id) {
      return servedTypes.get(id);
   }

   @Override
   public Object property(String id, String path) {
      Object handler = served.get(id);
      if (handler == null) {
         return null;
      }
      String[] segs = path.split("\\.");
      Object v;
      try {
         java.lang.reflect.Method getter = handler.getClass().getMethod(
               "get" + Character.toUpperCase(segs[0].charAt(0)) + segs[0].substring(1));
         getter.setAccessible(true);
         v = getter.invoke(handler);
      } catch (NoSuchMethodException e) {
         return null;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot read " + path + " of " + id, e);
      }
      for (int i = 1; i < segs.length && v != null; i++) {
         v = Inventory.read(v, segs[i]);
      }
      return v;
   }

   @Override
   public List<String> propertyNames(String id) {
      return java.util.Collections.emptyList();
   }

   @Override
   public Inventory getInventory() {
      return inventory;
   }

   private NetworkStats networkStats() {
      NetworkStats n = new NetworkStats();
      n.startCollect = started;
      return n;
   }

   public static final class TaskObject {
      private final TaskInfo info;

      TaskObject(TaskInfo info) {
         this.info = info;
      }

      public TaskInfo getInfo() {
         return info;
      }
   }

   public final class Server {
      public String getReplicationTrafficIpAddress() {
         return trafficAddress;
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
         d.instanceName = "hbr-" + name;
         d.version = "9.0.0";
         d.buildNumber = 1;
         return d;
      }

      /** Its groups' counters summed. */
      public ServerStats getServerStats() {
         ServerStats s = new ServerStats();
         s.lwd = networkStats();
         s.nfc = networkStats();
         synchronized (groups) {
            s.numGroups = groups.size();
            for (ManagedObjectReference ref : groups.values()) {
               GroupStats g = ((Group) served.get(ref.getValue())).stats();
               s.lwd.inbound += g.lwd.inbound;
               s.numDisksConfigured += g.numDisksConfigured;
            }
         }
         s.startCounterCollect = started;
         return s;
      }

      /** Its statistics as a metrics line (line protocol) when they changed since the last read, else none. */
      public String[] getMetricsAndEvents() {
         ServerStats s = getServerStats();
         String line = "hbrsrv,server=" + instanceUuid + " groups=" + s.numGroups + "i,disks=" + s.numDisksConfigured
               + "i,lwd_inbound=" + s.lwd.inbound + "i";
         return line.equals(metricsRead.getAndSet(line)) ? new String[0] : new String[] { line };
      }

      public ManagedObjectReference addBrokerTokenVerificationInfo(BrokerTokenVerificationSpec[] specs) {
         tokenVerifications = specs == null ? new BrokerTokenVerificationSpec[0] : specs.clone();
         return finishedTask(null);
      }

      public GroupStats[] queryGroupsStats(String[] groupIds) {
         List<GroupStats> result = new ArrayList<>();
         synchronized (groups) {
            for (String id : groupIds == null ? new String[0] : groupIds) {
               if (groups.containsKey(id)) {
                  result.add(((Group) served.get(groups.get(id).getValue())).stats());
               }
            }
         }
         return result.toArray(new GroupStats[0]);
      }

      /** Loads (creates) a replication group from its spec, taking its kept data; it is kept until removed. */
      public ManagedObjectReference loadReplicationGroup(GroupSpec spec) {
         if (spec == null || spec.id == null) {
            throw new InvalidArgument("spec");
         }
         synchronized (groups) {
            ManagedObjectReference ref = groups.get(spec.id);
            if (ref == null) {
               ref = serve(ReplicationGroup.class, "Hbr.Replica.Group." + spec.id, new Group(spec));
               groups.put(spec.id, ref);
               keptGroups.remove(spec.id);
               log.info("Replication group {} loaded on the HBR server", spec.id);
            }
            return finishedTask(ref);
         }
      }

      /** Loads a group kept on the datastore of its VMs' configuration files. */
      public ManagedObjectReference loadGroup(String groupId, String datastoreUuid, boolean force, Object unused) {
         GroupSpec spec = keptGroups.get(groupId);
         if (spec == null || !((HostFilePathLocation) spec.vms[0].virtualMachineIdent.location).hostDatastoreUUID
               .equals(datastoreUuid)) {
            StorageNotFound fault = new StorageNotFound();
            fault.setMessage("No group " + groupId + " on datastore " + datastoreUuid);
            return finishedTask(null, fault);
         }
         return loadReplicationGroup(spec);
      }

      /** Keeps the hosts of a site (by its server uuid) whose replication traffic this server accepts. */
      public ManagedObjectReference setPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs) {
         if (siteId == null) {
            throw new InvalidArgument("siteId");
         }
         synchronized (primaryHosts) {
            primaryHosts.put(siteId, hostSpecs == null ? new PrimaryHostSpec[0] : hostSpecs.clone());
         }
         return finishedTask(null);
      }

      /** Adds hosts to those of a site (replacing a host of the same id). */
      public ManagedObjectReference addPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs) {
         if (siteId == null) {
            throw new InvalidArgument("siteId");
         }
         synchronized (primaryHosts) {
            Map<String, PrimaryHostSpec> byId = new LinkedHashMap<>();
            for (PrimaryHostSpec h : primaryHosts.getOrDefault(siteId, new PrimaryHostSpec[0])) {
               byId.put(h.hostId, h);
            }
            for (PrimaryHostSpec h : hostSpecs == null ? new PrimaryHostSpec[0] : hostSpecs) {
               byId.put(h.hostId, h);
            }
            primaryHosts.put(siteId, byId.values().toArray(new PrimaryHostSpec[0]));
         }
         return finishedTask(null);
      }

      /** Drops hosts (by id) from those of a site. */
      public ManagedObjectReference removePrimaryHosts(String siteId, String[] hostIds) {
         synchronized (primaryHosts) {
            List<PrimaryHostSpec> kept = new ArrayList<>(Arrays.asList(primaryHosts.getOrDefault(siteId,
                  new PrimaryHostSpec[0])));
            kept.removeIf(h -> Arrays.asList(hostIds == null ? new String[0] : hostIds).contains(h.hostId));
            primaryHosts.put(siteId, kept.toArray(new PrimaryHostSpec[0]));
         }
         return finishedTask(null);
      }

      /** A support bundle: a zip of the server's state as it holds it now; the task's result names it. */
      public ManagedObjectReference generateSupportBundle() throws IOException, NoSuchAlgorithmException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("hbrsrv-state.txt"));
            zip.write(state().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
         }
         SupportBundleInfo info = new SupportBundleInfo();
         info.key = "hbrsrv-bundle-" + ids.incrementAndGet();
         info.size = bytes.size();
         info.md5 = String.format("%032x", new BigInteger(1,
               MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
         info.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
         synchronized (bundles) {
            bundles.put(info.key, bytes.toByteArray());
         }
         return finishedTask(info);
      }

      public Binary supportBundleChunk(String key, long offset, int size) {
         byte[] bundle;
         synchronized (bundles) {
            bundle = bundles.get(key);
         }
         if (bundle == null) {
            throw new NotFound();
         }
         if (offset < 0 || offset >= bundle.length || size <= 0) {
            throw new InvalidArgument(offset < 0 || offset >= bundle.length ? "offset" : "size");
         }
         return new BinaryImpl(Arrays.copyOfRange(bundle, (int) offset, (int) Math.min(bundle.length, offset + size)));
      }

      private String state() {
         StringBuilder s = new StringBuilder();
         s.append("server ").append(getServerDetails().instanceName).append(' ').append(instanceUuid).append('\n');
         synchronized (hosts) {
            s.append("enabled hosts ").append(hosts.keySet()).append('\n');
         }
         synchronized (groups) {
            for (Map.Entry<String, ManagedObjectReference> g : groups.entrySet()) {
               s.append("group ").append(g.getKey()).append(' ')
                     .append(((Group) served.get(g.getValue().getValue())).getState()).append('\n');
            }
         }
         synchronized (primaryHosts) {
            for (Map.Entry<String, PrimaryHostSpec[]> p : primaryHosts.entrySet()) {
               s.append("primary hosts of ").append(p.getKey()).append(' ').append(p.getValue().length).append('\n');
            }
         }
         synchronized (mappings) {
            s.append("server mappings ").append(mappings.keySet()).append('\n');
         }
         s.append("broker token verifications ").append(tokenVerifications.length).append('\n');
         synchronized (logLevels) {
            s.append("log levels ").append(logLevels).append('\n');
         }
         synchronized (guestInfo) {
            s.append("guest info ").append(guestInfo.keySet()).append('\n');
         }
         return s.toString();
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

   /**
    * The broker manager: the group-to-server mappings it is given, and the primary hosts of the
    * server. Its persistence instance names this run of the server.
    */
   public final class Broker {
      private final Server server = new Server();

      public String getPersistenceInstance() {
         return instanceUuid + "@" + started.getTimeInMillis();
      }

      public BrokerTokenVerificationSpec getTokenVerificationInfo() {
         return new BrokerTokenVerificationSpec();
      }

      public ManagedObjectReference addServerMappings(GroupServerMappingSpec[] specs) {
         synchronized (mappings) {
            for (GroupServerMappingSpec m : specs == null ? new GroupServerMappingSpec[0] : specs) {
               mappings.put(m.groupId, m);
            }
         }
         return finishedTask(null);
      }

      public ManagedObjectReference deleteServerMappings(String[] groupIds) {
         synchronized (mappings) {
            mappings.keySet().removeAll(Arrays.asList(groupIds == null ? new String[0] : groupIds));
         }
         return finishedTask(null);
      }

      public ManagedObjectReference dumpServerMappings() {
         synchronized (mappings) {
            return finishedTask(mappings.values().toArray(new GroupServerMappingSpec[0]));
         }
      }

      public ManagedObjectReference setPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs) {
         return server.setPrimaryHosts(siteId, hostSpecs);
      }

      public ManagedObjectReference addPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs) {
         return server.addPrimaryHosts(siteId, hostSpecs);
      }

      public ManagedObjectReference removePrimaryHosts(String siteId, String[] hostIds) {
         return server.removePrimaryHosts(siteId, hostIds);
      }
   }

   /** The session manager: reads the guest info keys of the VM the server is embedded in. */
   public final class Sessions {
      public void readGuestInfoKeys() {
         Object config = vm == null ? null : inventory.getProperty(vm, "config.extraConfig");
         synchronized (guestInfo) {
            for (OptionValue o : config instanceof OptionValue[] ? (OptionValue[]) config : new OptionValue[0]) {
               if (o.key.startsWith("guestinfo.")) {
                  guestInfo.put(o.key, o.value);
               }
            }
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
               ref = serve(Host.class, "hbr-host-" + hostId, new HostObject(hostId));
               hosts.put(hostId, ref);
               log.info("Host {} enabled on the HBR server", hostId);
            }
            return finishedTask(ref);
         }
      }
   }

   /**
    * One replication group: its id, the VMs its spec names (with their disks), replication
    * configuration and the instances hosts sent it.
    */
   public final class Group {
      private final GroupSpec spec;
      private final List<ManagedObjectReference> vms = new ArrayList<>();
      private ReplicationConfig config = new ReplicationConfig();
      private final List<GroupInstanceData> instances = new ArrayList<>();
      /** What the host sent with each instance (see sendInstance), by instance id. */
      final Map<String, JsonNode> sent = new java.util.concurrent.ConcurrentHashMap<>();
      private ManagedObjectReference activeImage;

      Group(GroupSpec spec) {
         this.spec = spec;
         config.rpo = spec.rpo;
         for (VirtualMachineSpec vm : spec.vms == null ? new VirtualMachineSpec[0] : spec.vms) {
            String id = vm.virtualMachineIdent == null ? spec.id + "-" + vms.size() : vm.virtualMachineIdent.id;
            vms.add(serve(com.vmware.vim.binding.hbr.replica.VirtualMachine.class, "Hbr.Replica.VirtualMachine." + id,
                  new VmObject(spec.id, vm)));
         }
      }

      public String getId() {
         return spec.id;
      }

      public ManagedObjectReference[] getVms() {
         return vms.toArray(new ManagedObjectReference[0]);
      }

      /**
       * Passive until a host sends it an instance; opened by that host from then on (its transfer,
       * lwd, is over when the instance is there: the stand-in's instances are made at once).
       */
      public synchronized com.vmware.vim.binding.hbr.replica.BaseGroup.ReplicationState getState() {
         return instances.isEmpty() ? com.vmware.vim.binding.hbr.replica.BaseGroup.ReplicationState.passive
               : com.vmware.vim.binding.hbr.replica.BaseGroup.ReplicationState.opened;
      }

      public synchronized GroupInstanceData getLatestInstance() {
         return instances.isEmpty() ? null : instances.get(instances.size() - 1);
      }

      /** Minutes by which the latest instance is older than the RPO; 0 while it is kept or before a first instance. */
      public synchronized Integer getCurrentRpoViolation() {
         GroupInstanceData latest = getLatestInstance();
         if (latest == null) {
            return 0;
         }
         long age = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(
               System.currentTimeMillis() - latest.startTime.getTimeInMillis());
         return (int) Math.max(0, age - config.rpo);
      }

      /**
       * An instance (numbered from 0 in the group) holds every replicated disk in full: its transfer
       * is their capacity, made at once.
       */
      synchronized void instanceCreated(String instanceId) {
         GroupInstanceData instance = new GroupInstanceData();
         instance.id = instanceId;
         instance.sequenceNumber = instances.size();
         instance.startTime = Calendar.getInstance();
         for (VirtualMachineSpec vm : spec.vms == null ? new VirtualMachineSpec[0] : spec.vms) {
            for (DiskSpec d : vm.replicatedDisks == null ? new DiskSpec[0] : vm.replicatedDisks) {
               instance.transferBytes += d.capacity == null ? 0 : d.capacity;
            }
         }
         instances.add(instance);
      }

      /**
       * Counted from the instances made (each a finished lightweight-delta transfer) and the
       * replicated disks: nothing is in progress, nothing goes by NFC.
       */
      synchronized GroupStats stats() {
         GroupStats g = new GroupStats();
         g.startCounterCollect = started;
         g.lwd = networkStats();
         g.lwdInProgress = networkStats();
         g.nfc = networkStats();
         g.nfcInProgress = networkStats();
         g.instancesCompletedCount = instances.size();
         for (GroupInstanceData instance : instances) {
            g.lwd.inbound += instance.transferBytes;
         }
         for (VirtualMachineSpec vm : spec.vms == null ? new VirtualMachineSpec[0] : spec.vms) {
            g.numDisksConfigured += vm.replicatedDisks == null ? 0 : vm.replicatedDisks.length;
         }
         return g;
      }

      /** The VMs and disks of an instance of the group, as its spec names them; null for another id. */
      public synchronized GroupInstanceDataEx getInstanceDataEx(String instanceId) {
         for (GroupInstanceData instance : instances) {
            if (instance.id.equals(instanceId)) {
               List<VirtualMachineInstance> vmInstances = new ArrayList<>();
               for (VirtualMachineSpec vm : spec.vms == null ? new VirtualMachineSpec[0] : spec.vms) {
                  VirtualMachineInstance vmInstance = new VirtualMachineInstance();
                  vmInstance.id = vm.virtualMachineIdent == null ? null : vm.virtualMachineIdent.id;
                  ConfigInfo config = config(instance.id);
                  vmInstance.configFiles = config == null ? null
                        : new String[] { config.files.vmPathName.replaceAll(".*/", "") };
                  List<DiskInstance> disks = new ArrayList<>();
                  for (DiskSpec d : vm.replicatedDisks == null ? new DiskSpec[0] : vm.replicatedDisks) {
                     DiskInstance disk = new DiskInstance();
                     disk.id = d.diskIdent;
                     disks.add(disk);
                  }
                  vmInstance.disks = disks.toArray(new DiskInstance[0]);
                  vmInstances.add(vmInstance);
               }
               GroupInstanceDataEx data = new GroupInstanceDataEx();
               data.quiescedType = GroupInstanceDataEx.QuiescedType.none;
               data.virtualMachines = vmInstances.toArray(new VirtualMachineInstance[0]);
               return data;
            }
         }
         return null;
      }

      public synchronized ReplicationConfig getRepConfig() {
         return config;
      }

      public synchronized ManagedObjectReference updateRepConfigV2(ReplicationConfig newConfig) {
         config = newConfig;
         return finishedTask(null);
      }

      /** The VM configuration the host sent with an instance (null when it sent none). */
      private ConfigInfo config(String instanceId) {
         JsonNode s = instanceId == null ? null : sent.get(instanceId);
         return s == null ? null : (ConfigInfo) JsonCodec.decode(s.get("config"), ConfigInfo.class);
      }

      public synchronized ManagedObjectReference getActiveImage() {
         return activeImage;
      }

      public ManagedObjectReference createTestBubbleImage(String instanceId, boolean snapshotPITImages,
            IdentSpec[] locations, boolean disableNics, boolean keepOnlyReplicatedDisks, boolean arg5) {
         return finishedTask(createImage(instanceId, true, snapshotPITImages, locations, null));
      }

      public ManagedObjectReference createFailoverImage(String instanceId, boolean snapshotPITImages,
            IdentSpec[] locations, boolean disableNics, boolean keepOnlyReplicatedDisks,
            com.vmware.vim.binding.hbr.replica.DormantRepSpec dormantSpec) {
         return finishedTask(createImage(instanceId, false, snapshotPITImages, locations, dormantSpec));
      }

      /**
       * The group's one image, of an instance (the latest when none is named): for each VM, its
       * configuration file as the host sent it, written at the VM's location among those given (or
       * its own), with its replicated disks pointing at their replicas; a dormant spec (optimized
       * reprotect) adds the dormant replication of those disks to the file (see dormantReplication).
       */
      private synchronized ManagedObjectReference createImage(String instanceId, boolean testBubble,
            boolean snapshotPITImages, IdentSpec[] locations, com.vmware.vim.binding.hbr.replica.DormantRepSpec dormantSpec) {
         if (activeImage != null) {
            throw new com.vmware.vim.binding.hbr.replica.fault.InstanceHasImage();
         }
         if (instances.isEmpty()) {
            throw new com.vmware.vim.binding.hbr.replica.fault.NoInstances();
         }
         GroupInstanceData instance = getLatestInstance();
         if (instanceId != null) {
            instance = instances.stream().filter(i -> instanceId.equals(i.id)).findFirst()
                  .orElseThrow(() -> new ManagedObjectNotFound(new ManagedObjectReference("GroupInstance", instanceId)));
         }
         ImageObject image = new ImageObject(instance.id, testBubble, snapshotPITImages);
         List<VirtualMachineImage> vmImages = new ArrayList<>();
         for (VirtualMachineSpec vm : spec.vms == null ? new VirtualMachineSpec[0] : spec.vms) {
            VirtualMachineImage vmImage = new VirtualMachineImage();
            vmImage.virtualMachineIdent = new IdentSpec(vm.virtualMachineIdent.id, vm.virtualMachineIdent.location);
            for (IdentSpec l : locations == null ? new IdentSpec[0] : locations) {
               if (vm.virtualMachineIdent.id.equals(l.id)) {
                  vmImage.virtualMachineIdent.location = l.location;
               }
            }
            List<DiskImage> disks = new ArrayList<>();
            for (DiskSpec d : vm.replicatedDisks == null ? new DiskSpec[0] : vm.replicatedDisks) {
               DiskImage disk = new DiskImage();
               disk.diskIdent = d.diskIdent;
               disks.add(disk);
            }
            vmImage.disks = disks.toArray(new DiskImage[0]);
            ConfigInfo config = config(instance.id);
            if (config != null) {
               ConfigFileImage vmx = new ConfigFileImage();
               vmx.baseFileName = config.files.vmPathName.replaceAll(".*/", "");
               vmx.type = "config";
               vmImage.configFiles = new ConfigFileImage[] { vmx };
               JsonNode replicaKeys = sent.get(instance.id).get("disks");
               for (Object device : config.hardware.device) {
                  JsonNode replicaId = replicaKeys.get(String.valueOf(Inventory.read(device, "key")));
                  for (DiskSpec d : vm.replicatedDisks == null || replicaId == null ? new DiskSpec[0] : vm.replicatedDisks) {
                     if (d.diskIdent.id.equals(replicaId.asText())) {
                        Object backing = Inventory.read(device, "backing");
                        Inventory.write(backing, "fileName", datastorePath((HostFilePathLocation) d.diskIdent.location, null));
                        Inventory.write(backing, "datastore", datastoreOf((HostFilePathLocation) d.diskIdent.location).ref());
                     }
                  }
               }
               if (dormantSpec != null) {
                  List<OptionValue> options = new ArrayList<>(Arrays.asList(config.extraConfig == null
                        ? new OptionValue[0] : config.extraConfig));
                  options.add(new OptionValue(VcStandIn.REPLICATION_OPTION, dormantReplication(dormantSpec, replicaKeys)));
                  config.extraConfig = options.toArray(new OptionValue[0]);
               }
               config.files.vmPathName = datastorePath((HostFilePathLocation) vmImage.virtualMachineIdent.location,
                     vmx.baseFileName);
               image.files.add(config.files.vmPathName);
               datastoreFiles.accept(config.files.vmPathName, JsonCodec.encode(config, ConfigInfo.class));
            }
            vmImages.add(vmImage);
         }
         image.virtualMachines = vmImages.toArray(new VirtualMachineImage[0]);
         activeImage = serve(GroupImage.class, "Hbr.Replica.GroupImage." + ids.incrementAndGet(), image);
         return activeImage;
      }

      /**
       * The dormant replication of an image's VM, as its configuration file carries it (JSON): the
       * dormant id of the spec, each replicated disk (by device key) with the dormant id the spec maps
       * its replication id to, and the destination and RPO the server takes for a dormant replication.
       */
      private String dormantReplication(com.vmware.vim.binding.hbr.replica.DormantRepSpec dormantSpec,
            JsonNode replicaKeys) {
         com.vmware.vim.binding.vim.vm.ReplicationConfigSpec dormant = new com.vmware.vim.binding.vim.vm.ReplicationConfigSpec();
         dormant.vmReplicationId = dormantSpec.dormantReplicationId;
         dormant.destination = "127.0.0.2";
         dormant.rpo = 0;
         List<com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings> disks = new ArrayList<>();
         replicaKeys.fields().forEachRemaining(key -> {
            for (com.vmware.vim.binding.hbr.replica.IdentMapping m : dormantSpec.replicationDiskIdsMap) {
               if (m.currentRdid.equals(key.getValue().asText())) {
                  com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings d =
                        new com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings();
                  d.key = Integer.parseInt(key.getKey());
                  d.diskReplicationId = m.dormantRdid;
                  disks.add(d);
               }
            }
         });
         dormant.disk = disks.toArray(new com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings[0]);
         return JsonCodec.encode(dormant, com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.class).toString();
      }

      private synchronized ImageObject image(ManagedObjectReference ref) {
         if (activeImage == null || ref == null || !activeImage.getValue().equals(ref.getValue())) {
            throw new ManagedObjectNotFound(ref);
         }
         return (ImageObject) served.get(activeImage.getValue());
      }

      /** Drops the image and the files it wrote; a committed image stays. */
      public synchronized ManagedObjectReference revertImage(ManagedObjectReference ref, Object arg1) {
         ImageObject image = image(ref);
         if (image.committed) {
            throw new com.vmware.vim.binding.hbr.replica.fault.InvalidImageState();
         }
         for (String f : image.files) {
            datastoreFiles.accept(f, null);
         }
         unserve(activeImage);
         activeImage = null;
         return finishedTask(null);
      }

      /** The image becomes the VMs' own: its VM images are the task's result. */
      public synchronized ManagedObjectReference commitToImage(ManagedObjectReference ref, boolean consolidateDisks) {
         ImageObject image = image(ref);
         image.committed = true;
         return finishedTask(image.virtualMachines);
      }

      public ManagedObjectReference remove(boolean keepData) {
         synchronized (groups) {
            ManagedObjectReference ref = groups.remove(spec.id);
            if (ref != null && keepData) {
               keptGroups.put(spec.id, spec);
            }
            if (ref != null) {
               unserve(ref);
               for (ManagedObjectReference vm : vms) {
                  for (ManagedObjectReference disk : ((VmObject) served.get(vm.getValue())).disks) {
                     unserve(disk);
                  }
                  unserve(vm);
               }
            }
         }
         return finishedTask(null);
      }
   }

   /** An image of a group: the instance it was made of and the VM images (see Group.createImage). */
   public static final class ImageObject {
      private final String timestamp = java.time.Instant.now().toString();
      private final String instanceId;
      private final boolean testBubble;
      private final boolean snapshotPITImages;
      private VirtualMachineImage[] virtualMachines;
      private final List<String> files = new ArrayList<>();
      private boolean committed;

      ImageObject(String instanceId, boolean testBubble, boolean snapshotPITImages) {
         this.instanceId = instanceId;
         this.testBubble = testBubble;
         this.snapshotPITImages = snapshotPITImages;
      }

      public String getTimestamp() {
         return timestamp;
      }

      public Boolean getTestBubble() {
         return testBubble;
      }

      public Boolean getSnapshotPITImages() {
         return snapshotPITImages;
      }

      public String getInstanceId() {
         return instanceId;
      }

      public VirtualMachineImage[] getVirtualMachines() {
         return virtualMachines;
      }
   }

   /** A datastore of the inventory by the uuid its host mounts end in ("/vmfs/volumes/UUID"). */
   private Inventory.Obj datastoreOf(HostFilePathLocation location) {
      for (Inventory.Obj ds : inventory.ofType("Datastore")) {
         Object mounts = inventory.getProperty(ds.id, "host");
         for (Object m : mounts instanceof Object[] ? (Object[]) mounts : new Object[0]) {
            if (String.valueOf(Inventory.read(Inventory.read(m, "mountInfo"), "path"))
                  .endsWith("/" + location.hostDatastoreUUID)) {
               return ds;
            }
         }
      }
      throw new ManagedObjectNotFound(new ManagedObjectReference("Datastore", location.hostDatastoreUUID));
   }

   /** "[datastore name] path[/file]" of a location. */
   private String datastorePath(HostFilePathLocation location, String file) {
      return "[" + inventory.getProperty(datastoreOf(location).id, "name") + "] " + location.hostPathname
            + (file == null ? "" : "/" + file);
   }

   /** A replicated VM of a group: its identity and replicated disks, as the group's spec gives them. */
   public final class VmObject {
      private final VirtualMachineSpec spec;
      private final List<ManagedObjectReference> disks = new ArrayList<>();
      private final List<ManagedObjectReference> recentTasks = new ArrayList<>();

      VmObject(String groupId, VirtualMachineSpec spec) {
         this.spec = spec;
         for (final DiskSpec d : spec.replicatedDisks == null ? new DiskSpec[0] : spec.replicatedDisks) {
            disks.add(serve(com.vmware.vim.binding.hbr.replica.Disk.class, "Hbr.Replica.Disk."
                  + (d.diskIdent == null ? groupId + "-" + disks.size() : d.diskIdent.id), new DiskObject(d)));
         }
      }

      public synchronized IdentSpec getVirtualMachineIdent() {
         return spec.virtualMachineIdent;
      }

      public ManagedObjectReference[] getDisks() {
         synchronized (disks) {
            return disks.toArray(new ManagedObjectReference[0]);
         }
      }

      /** The disk is no longer replicated; its replica stays until removeDisk. */
      public ManagedObjectReference unconfigureDisk(ManagedObjectReference disk) {
         disk(disk).unconfigured = true;
         return finishedTask(null);
      }

      /** Removes an unconfigured disk (and its replica). */
      public ManagedObjectReference removeDisk(ManagedObjectReference disk) {
         if (!disk(disk).unconfigured) {
            throw new com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotUnconfigured();
         }
         synchronized (disks) {
            disks.remove(disk);
         }
         unserve(disk);
         log.info("Disk {} removed from its replicated VM", disk.getValue());
         return finishedTask(null);
      }

      private DiskObject disk(ManagedObjectReference disk) {
         synchronized (disks) {
            if (disk == null || !disks.contains(disk)) {
               throw new HbrDiskNotFound();
            }
            return (DiskObject) served.get(disk.getValue());
         }
      }

      public ManagedObjectReference getDisk(String diskId) {
         for (ManagedObjectReference d : disks) {
            if (((DiskObject) served.get(d.getValue())).getDiskIdent().id.equals(diskId)) {
               return d;
            }
         }
         throw new HbrDiskNotFound();
      }

      /** None: a move is over when it is asked for. */
      public ManagedObjectReference getMoveTask() {
         return null;
      }

      public synchronized ManagedObjectReference[] getRecentTasks() {
         return recentTasks.toArray(new ManagedObjectReference[0]);
      }

      public DrmDiskInfo getDrmInfo() {
         long space = 0;
         for (ManagedObjectReference d : disks) {
            space += ((DiskObject) served.get(d.getValue())).getDrmInfo().spaceRequirement;
         }
         return drmInfo(getVirtualMachineIdent(), space);
      }

      /**
       * Moves the configuration files (named by the VM's ident id) and the disks the idents name to
       * the datastores they give, a file keeping its path where the ident gives none.
       */
      public ManagedObjectReference move(IdentSpec[] idents, boolean allowCrossHostMove) {
         List<IdentSpec> moved = new ArrayList<>();
         for (IdentSpec to : idents) {
            moved.add(spec.virtualMachineIdent.id.equals(to.id)
                  ? spec.virtualMachineIdent : ((DiskObject) served.get(getDisk(to.id).getValue())).spec.diskIdent);
         }
         synchronized (this) {
            for (int i = 0; i < idents.length; i++) {
               HostFilePathLocation from = (HostFilePathLocation) moved.get(i).location;
               HostFilePathLocation to = (HostFilePathLocation) idents[i].location;
               HostFilePathLocation location = new HostFilePathLocation();
               location.hostDatastoreUUID = to.hostDatastoreUUID;
               location.hostPathname = to.hostPathname != null ? to.hostPathname : from.hostPathname;
               moved.get(i).location = location;
            }
            ManagedObjectReference task = finishedTask(null);
            ((TaskObject) served.get(task.getValue())).info.operation = TaskInfo.Operation.virtualMachineMove.name();
            recentTasks.add(task);
            return task;
         }
      }
   }

   public final class DiskObject {
      private final DiskSpec spec;
      private volatile boolean unconfigured;

      DiskObject(DiskSpec spec) {
         this.spec = spec;
      }

      public IdentSpec getDiskIdent() {
         return spec.diskIdent;
      }

      public DrmDiskInfo getDrmInfo() {
         return drmInfo(spec.diskIdent, spec.capacity == null ? 0 : spec.capacity);
      }
   }

   /** Storage DRS's figures of a replica file: its space, movable, the datastores a host of its datastore mounts. */
   private DrmDiskInfo drmInfo(IdentSpec ident, long space) {
      String uuid = ((HostFilePathLocation) ident.location).hostDatastoreUUID;
      Set<String> sameHost = new LinkedHashSet<>();
      for (Inventory.Obj host : inventory.ofType("HostSystem")) {
         List<String> mounted = new ArrayList<>();
         for (ManagedObjectReference ds : Inventory.refs(inventory.getProperty(host.id, "datastore"))) {
            Object mounts = inventory.getProperty(ds.getValue(), "host");
            mounted.add(String.valueOf(Inventory.read(Inventory.read(((Object[]) mounts)[0], "mountInfo"), "path"))
                  .replaceAll(".*/volumes/([^/]*)/?$", "$1"));
         }
         if (mounted.contains(uuid)) {
            sameHost.addAll(mounted);
         }
      }
      sameHost.remove(uuid);
      DrmDiskInfo info = new DrmDiskInfo();
      info.spaceRequirement = space;
      info.moveable = true;
      info.datastoresForSingleHostMove = sameHost.toArray(new String[0]);
      return info;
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
               unserve(ref);
            }
         }
         return finishedTask(null);
      }
   }
}
