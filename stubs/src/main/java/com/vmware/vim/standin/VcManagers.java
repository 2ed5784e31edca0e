/* Stand-in host program (see HostStandIn): the VC's smaller managers. Authorization (roles and
 * permissions kept in memory; the administrator the program was started with holds every privilege,
 * other users those of the roles they were given on an entity or, propagated, on its parents;
 * disabled methods per entity), events (posted events kept in memory, read back by history
 * collectors), alarms (per entity), licenses (the assignments of the data file), the search index
 * (over names, guest addresses and host names of the inventory) and the datastore file managers
 * (directories and disks created and deleted by the calls, kept per datastore path). */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource;
import com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VcManagers {
   private static final Logger log = LoggerFactory.getLogger(VcManagers.class);
   static final int ADMIN_ROLE = -1;
   static final int READ_ONLY_ROLE = -2;

   private final VcStandIn vc;
   private final Inventory inventory;
   private final Sts sts;
   private final CallPipeline pipeline;
   private final LicenseAssignmentManager.LicenseAssignment[] licenses;

   private final Map<Integer, Role> roles = new LinkedHashMap<>();
   private final AtomicInteger roleIds = new AtomicInteger(100);
   private final List<Permission> permissions = new ArrayList<>();
   private final Map<String, List<DisabledMethodInfo>> disabled = new LinkedHashMap<>();
   private final List<Event> events = new ArrayList<>();
   private final AtomicInteger eventKeys = new AtomicInteger();
   private final Map<String, List<ManagedObjectReference>> alarms = new LinkedHashMap<>();
   private final Set<String> files = new LinkedHashSet<>();
   private final Map<String, String> diskUuids = new LinkedHashMap<>();
   /** What the files other services of this program write hold (see writeFile). */
   private final Map<String, Object> contents = new LinkedHashMap<>();

   VcManagers(VcStandIn vc, Inventory inventory, Sts sts, CallPipeline pipeline, JsonNode data) {
      this.vc = vc;
      this.inventory = inventory;
      this.sts = sts;
      this.pipeline = pipeline;
      JsonNode l = data.get("licenses");
      this.licenses = l == null ? new LicenseAssignmentManager.LicenseAssignment[0]
            : (LicenseAssignmentManager.LicenseAssignment[]) Inventory.data(l,
                  LicenseAssignmentManager.LicenseAssignment[].class);
      // Admin and ReadOnly keep their vSphere ids of -1 and -2. Unlike vSphere, whose Admin role
      // lists every privilege, the Admin role here lists only these three; granted() still treats
      // role -1 as holding all of them. vSphere also defines further system roles, such as
      // NoAccess, which this stub lacks.
      roles.put(ADMIN_ROLE, role(ADMIN_ROLE, "Admin", new String[] { "System.Anonymous", "System.View", "System.Read" }));
      roles.put(READ_ONLY_ROLE, role(READ_ONLY_ROLE, "ReadOnly", new String[] { "System.Anonymous", "System.View",
            "System.Read" }));
      // every file the inventory names exists
      for (Inventory.Obj o : inventory.ofType("VirtualMachine")) {
         Object vmx = inventory.getProperty(o.id, "config.files.vmPathName");
         if (vmx != null) {
            files.add(vmx.toString());
            files.add(parentPath(vmx.toString()));
         }
         Object devices = inventory.getProperty(o.id, "config.hardware.device");
         if (devices instanceof Object[]) {
            for (Object d : (Object[]) devices) {
               Object backing = d == null ? null : Inventory.read(d, "backing");
               Object fileName = null;
               try {
                  fileName = backing == null ? null : Inventory.read(backing, "fileName");
               } catch (RuntimeException e) {
                  // a backing without file
               }
               if (fileName != null) {
                  files.add(fileName.toString());
               }
            }
         }
      }
   }

   private static Role role(int id, String name, String[] privileges) {
      Role r = new Role();
      r.roleId = id;
      r.name = name;
      r.privilege = privileges;
      return r;
   }

   void register(ServiceInstanceContent content) {
      content.authorizationManager = pipeline.register(AuthorizationManager.class, "AuthorizationManager",
            new Authorization());
      content.eventManager = pipeline.register(EventManager.class, "EventManager", new Events());
      content.alarmManager = pipeline.register(AlarmManager.class, "AlarmManager", new Alarms());
      content.searchIndex = pipeline.register(SearchIndex.class, "SearchIndex", new Search());
      content.fileManager = pipeline.register(FileManager.class, "FileManager", new Files());
      pipeline.register(LicenseAssignmentManager.class, "LicenseAssignmentManager", new Licenses());
      pipeline.register(DatastoreNamespaceManager.class, "DatastoreNamespaceManager", new Namespaces());
      pipeline.register(VirtualDiskManager.class, "VirtualDiskManager", new Disks());
      for (Inventory.Obj ds : inventory.ofType("Datastore")) {
         Object browser = inventory.getProperty(ds.id, "browser");
         if (browser instanceof ManagedObjectReference) {
            pipeline.register(com.vmware.vim.binding.vim.host.DatastoreBrowser.class, (ManagedObjectReference) browser,
                  new Browser(ds.id));
         }
      }
   }

   // ---- authorization -------------------------------------------------------------------------------

   /** "DOMAIN\\name" and "name@domain" in one lower-case form. */
   static String principal(String user) {
      if (user == null) {
         return null;
      }
      int slash = user.indexOf('\\');
      if (slash >= 0) {
         return (user.substring(slash + 1) + "@" + user.substring(0, slash)).toLowerCase();
      }
      return user.toLowerCase();
   }

   private boolean isAdmin(String user) {
      return sts.isAdmin(user) || (user != null && user.contains("\\") && sts.isAdmin(principal(user)));
   }

   /** The roles the user holds on the entity (its own permissions and those propagated from its parents). */
   synchronized int[] effectiveRoles(String user, ManagedObjectReference entity) {
      if (isAdmin(user)) {
         return new int[] { ADMIN_ROLE };
      }
      String who = principal(user);
      java.util.Set<Integer> result = new java.util.LinkedHashSet<>();
      String id = entity == null ? null : entity.getValue();
      boolean direct = true;
      while (id != null) {
         for (Permission p : permissions) {
            if (p.entity != null && id.equals(p.entity.getValue()) && who != null && who.equals(principal(p.principal))
                  && (direct || p.propagate)) {
               result.add(p.roleId);
            }
         }
         Object parent = inventory.getProperty(id, "parent");
         id = parent instanceof ManagedObjectReference ? ((ManagedObjectReference) parent).getValue() : null;
         direct = false;
      }
      return result.stream().mapToInt(Integer::intValue).toArray();
   }

   private synchronized boolean granted(String user, ManagedObjectReference entity, String privilege) {
      if (isAdmin(user)) {
         return true;
      }
      String who = principal(user);
      String id = entity == null ? null : entity.getValue();
      boolean direct = true;
      while (id != null) {
         for (Permission p : permissions) {
            if (p.entity != null && id.equals(p.entity.getValue()) && who != null && who.equals(principal(p.principal))
                  && (direct || p.propagate)) {
               Role r = roles.get(p.roleId);
               if (r != null && (r.roleId == ADMIN_ROLE || (r.privilege != null
                     && Arrays.asList(r.privilege).contains(privilege)))) {
                  return true;
               }
            }
         }
         Object parent = inventory.getProperty(id, "parent");
         id = parent instanceof ManagedObjectReference ? ((ManagedObjectReference) parent).getValue() : null;
         direct = false;
      }
      return false;
   }

   public final class Authorization {
      public Role[] getRoleList() {
         synchronized (VcManagers.this) {
            return roles.values().toArray(new Role[0]);
         }
      }

      public int addAuthorizationRole(String name, String[] privIds) {
         synchronized (VcManagers.this) {
            for (Role r : roles.values()) {
               if (r.name.equals(name)) {
                  com.vmware.vim.binding.vim.fault.AlreadyExists fault = new com.vmware.vim.binding.vim.fault.AlreadyExists();
                  fault.setMessage("Role " + name + " exists");
                  throw fault;
               }
            }
            int id = roleIds.incrementAndGet();
            roles.put(id, role(id, name, privIds));
            return id;
         }
      }

      public void updateAuthorizationRole(int roleId, String newName, String[] privIds) {
         synchronized (VcManagers.this) {
            Role r = roles.get(roleId);
            if (r == null || roleId < 0) {
               throw VcStandIn.notFoundFault("No role " + roleId);
            }
            if (newName != null) {
               r.name = newName;
            }
            if (privIds != null) {
               r.privilege = privIds;
            }
         }
      }

      public void removeRole(int roleId, boolean failIfUsed) {
         synchronized (VcManagers.this) {
            if (!roles.containsKey(roleId) || roleId < 0) {
               throw VcStandIn.notFoundFault("No role " + roleId);
            }
            boolean used = permissions.stream().anyMatch(p -> p.roleId == roleId);
            if (used && failIfUsed) {
               throw new InvalidArgument("roleId");
            }
            permissions.removeIf(p -> p.roleId == roleId);
            roles.remove(roleId);
         }
      }

      /**
       * Principals are not checked, so a permission for an unknown user or group is stored as
       * given. vSphere instead fails such a call with a UserNotFound fault.
       */
      public void setEntityPermissions(ManagedObjectReference entity, Permission[] permission) {
         if (entity == null || inventory.find(entity.getValue()) == null) {
            throw VcStandIn.notFoundFault("No entity " + entity);
         }
         synchronized (VcManagers.this) {
            for (Permission p : permission == null ? new Permission[0] : permission) {
               if (!roles.containsKey(p.roleId)) {
                  throw new InvalidArgument("roleId");
               }
               permissions.removeIf(old -> old.entity != null && old.entity.getValue().equals(entity.getValue())
                     && Objects.equals(principal(old.principal), principal(p.principal)));
               p.entity = entity;
               permissions.add(p);
            }
         }
      }

      public void removeEntityPermission(ManagedObjectReference entity, String user, boolean isGroup) {
         synchronized (VcManagers.this) {
            boolean removed = permissions.removeIf(p -> p.entity != null && entity != null
                  && p.entity.getValue().equals(entity.getValue()) && Objects.equals(principal(p.principal), principal(user)));
            if (!removed) {
               throw VcStandIn.notFoundFault("No permission of " + user + " on " + entity);
            }
         }
      }

      public boolean[] hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privId) {
         UserSession u = null;
         for (UserSession s : vc.userSessions()) {
            if (s.key.equals(sessionId)) {
               u = s;
            }
         }
         boolean[] result = new boolean[privId == null ? 0 : privId.length];
         for (int i = 0; i < result.length; i++) {
            result[i] = u != null && granted(u.userName, entity, privId[i]);
         }
         return result;
      }

      public EntityPrivilege[] hasUserPrivilegeOnEntities(ManagedObjectReference[] entities, String userName,
            String[] privId) {
         List<EntityPrivilege> result = new ArrayList<>();
         for (ManagedObjectReference e : entities == null ? new ManagedObjectReference[0] : entities) {
            EntityPrivilege ep = new EntityPrivilege();
            ep.entity = e;
            List<PrivilegeAvailability> av = new ArrayList<>();
            for (String p : privId == null ? new String[0] : privId) {
               PrivilegeAvailability a = new PrivilegeAvailability();
               a.privId = p;
               a.isGranted = granted(userName, e, p);
               av.add(a);
            }
            ep.privAvailability = av.toArray(new PrivilegeAvailability[0]);
            result.add(ep);
         }
         return result.toArray(new EntityPrivilege[0]);
      }

      public void disableMethods(ManagedObjectReference[] entity, DisabledMethodRequest[] method, String sourceId,
            boolean sessionScope) {
         synchronized (VcManagers.this) {
            for (ManagedObjectReference e : entity == null ? new ManagedObjectReference[0] : entity) {
               List<DisabledMethodInfo> list = disabled.computeIfAbsent(e.getValue(), k -> new ArrayList<>());
               for (DisabledMethodRequest r : method == null ? new DisabledMethodRequest[0] : method) {
                  DisabledMethodInfo info = null;
                  for (DisabledMethodInfo i : list) {
                     if (sameMethod(i.method, r.method)) {
                        info = i;
                     }
                  }
                  if (info == null) {
                     info = new DisabledMethodInfo();
                     info.method = r.method;
                     info.sources = new DisabledMethodSource[0];
                     list.add(info);
                  }
                  List<DisabledMethodSource> sources = new ArrayList<>(Arrays.asList(info.sources));
                  if (sources.stream().noneMatch(s -> Objects.equals(s.sourceId, sourceId))) {
                     DisabledMethodSource s = new DisabledMethodSource();
                     s.sourceId = sourceId;
                     sources.add(s);
                  }
                  info.sources = sources.toArray(new DisabledMethodSource[0]);
               }
            }
         }
      }

      public void enableMethods(ManagedObjectReference[] entity, MethodName[] method, String sourceId) {
         synchronized (VcManagers.this) {
            for (ManagedObjectReference e : entity == null ? new ManagedObjectReference[0] : entity) {
               List<DisabledMethodInfo> list = disabled.get(e.getValue());
               if (list == null) {
                  continue;
               }
               for (DisabledMethodInfo info : new ArrayList<>(list)) {
                  if (method != null && Arrays.stream(method).noneMatch(m -> sameMethod(m, info.method))) {
                     continue;
                  }
                  List<DisabledMethodSource> sources = new ArrayList<>(Arrays.asList(info.sources));
                  sources.removeIf(s -> Objects.equals(s.sourceId, sourceId));
                  info.sources = sources.toArray(new DisabledMethodSource[0]);
                  if (sources.isEmpty()) {
                     list.remove(info);
                  }
               }
            }
         }
      }

      public DisabledMethodInfo[] queryDisabledMethods(ManagedObjectReference entity) {
         synchronized (VcManagers.this) {
            List<DisabledMethodInfo> list = entity == null ? null : disabled.get(entity.getValue());
            return list == null ? new DisabledMethodInfo[0] : list.toArray(new DisabledMethodInfo[0]);
         }
      }
   }

   private static boolean sameMethod(MethodName a, MethodName b) {
      return a != null && b != null && Objects.equals(String.valueOf(Inventory.read(a, "name")),
            String.valueOf(Inventory.read(b, "name")));
   }

   // ---- events -------------------------------------------------------------------------------------------

   public final class Events {
      /**
       * The taskInfo argument is ignored. In vSphere it ties the posted event to that task.
       */
      public void postEvent(Event eventToPost, TaskInfo taskInfo) {
         if (eventToPost == null) {
            throw new InvalidArgument("eventToPost");
         }
         eventToPost.key = eventKeys.incrementAndGet();
         if (eventToPost.createdTime == null) {
            eventToPost.createdTime = Calendar.getInstance();
         }
         if (eventToPost.chainId == 0) {
            eventToPost.chainId = eventToPost.key;
         }
         synchronized (events) {
            events.add(eventToPost);
         }
         log.info("Event posted: {} {}", eventToPost.getClass().getSimpleName(), eventToPost.fullFormattedMessage);
      }

      public ManagedObjectReference createCollector(EventFilterSpec filter) {
         ManagedObjectReference ref = new ManagedObjectReference(
               com.vmware.jvsl.util.MoRef.getVmodlTypeName(EventHistoryCollector.class),
               "session[" + UUID.randomUUID() + "]events");
         pipeline.register(EventHistoryCollector.class, ref, new Collector(ref, filter));
         return ref;
      }
   }

   /** Reads the posted events that match its filter, oldest first, from where it stopped. */
   public final class Collector {
      private final ManagedObjectReference ref;
      private final EventFilterSpec filter;
      private int next;

      Collector(ManagedObjectReference ref, EventFilterSpec filter) {
         this.ref = ref;
         this.filter = filter;
      }

      /**
       * Only the filter's eventTypeId and time are applied. Its other EventFilterSpec fields are
       * ignored, among them entity, userName, category and eventChainId. A collector here can
       * therefore return events that vSphere's would filter out.
       */
      private boolean matches(Event e) {
         if (filter == null) {
            return true;
         }
         if (filter.eventTypeId != null && filter.eventTypeId.length > 0) {
            Object type = null;
            try {
               type = Inventory.read(e, "eventTypeId");
            } catch (RuntimeException ex) {
               // no type id
            }
            String simple = e.getClass().getSimpleName();
            if (!Arrays.asList(filter.eventTypeId).contains(type) && !Arrays.asList(filter.eventTypeId).contains(simple)) {
               return false;
            }
         }
         if (filter.time != null && e.createdTime != null) {
            if (filter.time.beginTime != null && e.createdTime.before(filter.time.beginTime)) {
               return false;
            }
            if (filter.time.endTime != null && e.createdTime.after(filter.time.endTime)) {
               return false;
            }
         }
         return true;
      }

      public synchronized Event[] readNext(int maxCount) {
         List<Event> result = new ArrayList<>();
         synchronized (events) {
            while (next < events.size() && (maxCount <= 0 || result.size() < maxCount)) {
               Event e = events.get(next++);
               if (matches(e)) {
                  result.add(e);
               }
            }
         }
         return result.toArray(new Event[0]);
      }

      public void remove() {
         pipeline.unregister(ref.getValue());
      }

      public void destroyCollector() {
         remove();
      }
   }

   public final class Alarms {
      public ManagedObjectReference create(ManagedObjectReference entity, com.vmware.vim.binding.vim.alarm.AlarmSpec spec) {
         ManagedObjectReference ref = vc.newRef("Alarm", "alarm");
         // the alarm, its spec as its info
         com.vmware.vim.binding.vim.alarm.AlarmInfo info = new com.vmware.vim.binding.vim.alarm.AlarmInfo();
         // The alarm's info carries only the name, system name and description. In vSphere,
         // AlarmInfo also holds the alarm's key and entity and the spec's expression and actions,
         // which all stay unset here.
         info.setName(spec.getName());
         info.setSystemName(spec.getSystemName());
         info.setDescription(spec.getDescription());
         pipeline.register(com.vmware.vim.binding.vim.alarm.Alarm.class, ref.getValue(), new Object() {
            public com.vmware.vim.binding.vim.alarm.AlarmInfo getInfo() {
               return info;
            }
         });
         synchronized (alarms) {
            alarms.computeIfAbsent(entity == null ? "" : entity.getValue(), k -> new ArrayList<>()).add(ref);
         }
         return ref;
      }

      public ManagedObjectReference[] getAlarm(ManagedObjectReference entity) {
         synchronized (alarms) {
            List<ManagedObjectReference> list = new ArrayList<>();
            for (Map.Entry<String, List<ManagedObjectReference>> e : alarms.entrySet()) {
               if (entity == null || e.getKey().equals(entity.getValue())) {
                  list.addAll(e.getValue());
               }
            }
            return list.toArray(new ManagedObjectReference[0]);
         }
      }
   }

   public final class Licenses {
      public LicenseAssignmentManager.LicenseAssignment[] queryAssignedLicenses(String entityId) {
         // The entityId argument is ignored, and every assignment from the data file is returned.
         // vSphere returns only that entity's assignments when an id is passed.
         return licenses.clone();
      }
   }

   // ---- search ----------------------------------------------------------------------------------------

   public final class Search {
      /**
       * The datacenter argument of every find method is ignored, and the whole inventory is
       * searched; vSphere limits the search to the datacenter when one is given. For hosts the
       * value is compared with the host's name, not its addresses. Every host matches when the
       * value is this program's address, where vSphere returns only the host with that address.
       */
      private List<ManagedObjectReference> all(String path, String value, boolean vmSearch) {
         List<ManagedObjectReference> result = new ArrayList<>();
         for (Inventory.Obj o : inventory.ofType(vmSearch ? "VirtualMachine" : "HostSystem")) {
            Object v = inventory.getProperty(o.id, path);
            // the hosts are served by this program, at its address
            if (value != null && (value.equals(v) || (v != null && v.getClass().isArray()
                  && Arrays.asList((Object[]) v).contains(value)) || (!vmSearch && value.equals(vc.getAddress())))) {
               result.add(o.ref());
            }
         }
         return result;
      }

      public ManagedObjectReference findByIp(ManagedObjectReference datacenter, String ip, boolean vmSearch) {
         List<ManagedObjectReference> r = all(vmSearch ? "guest.ipAddress" : "name", ip, vmSearch);
         return r.isEmpty() ? null : r.get(0);
      }

      public ManagedObjectReference[] findAllByIp(ManagedObjectReference datacenter, String ip, boolean vmSearch) {
         return all(vmSearch ? "guest.ipAddress" : "name", ip, vmSearch).toArray(new ManagedObjectReference[0]);
      }

      public ManagedObjectReference findByDnsName(ManagedObjectReference datacenter, String dnsName, boolean vmSearch) {
         List<ManagedObjectReference> r = all(vmSearch ? "guest.hostName" : "name", dnsName, vmSearch);
         return r.isEmpty() ? null : r.get(0);
      }

      public ManagedObjectReference[] findAllByDnsName(ManagedObjectReference datacenter, String dnsName,
            boolean vmSearch) {
         return all(vmSearch ? "guest.hostName" : "name", dnsName, vmSearch).toArray(new ManagedObjectReference[0]);
      }

      public ManagedObjectReference findChild(ManagedObjectReference entity, String name) {
         if (entity == null || inventory.find(entity.getValue()) == null) {
            throw VcStandIn.notFoundFault("No entity " + entity);
         }
         for (Inventory.Obj o : inventory.all()) {
            Object parent = o.props.get("parent");
            if (parent instanceof ManagedObjectReference && entity.getValue().equals(((ManagedObjectReference) parent).getValue())
                  && name != null && name.equals(o.props.get("name"))) {
               return o.ref();
            }
         }
         for (String p : new String[] { "vmFolder", "hostFolder", "datastoreFolder", "networkFolder" }) {
            Object f = inventory.getProperty(entity.getValue(), p);
            if (f instanceof ManagedObjectReference && name != null
                  && name.equals(inventory.getProperty(((ManagedObjectReference) f).getValue(), "name"))) {
               return (ManagedObjectReference) f;
            }
         }
         return null;
      }
   }

   // ---- datastore files ----------------------------------------------------------------------------

   /**
    * A file another service of this program writes in a datastore, with its folders (the
    * replication server's image files: the VM configuration a configuration file holds); null
    * content removes it.
    */
   void writeFile(String path, Object content) {
      synchronized (files) {
         if (content == null) {
            files.remove(path);
            contents.remove(path);
            return;
         }
         for (String p = parentPath(path); !p.endsWith("]"); p = parentPath(p)) {
            files.add(p);
         }
         files.add(path);
         contents.put(path, content);
      }
   }

   /** What a file written by writeFile holds; null for any other file. */
   Object readFile(String path) {
      synchronized (files) {
         return contents.get(path);
      }
   }

   private static String parentPath(String path) {
      int slash = path.lastIndexOf('/');
      if (slash > 0) {
         return path.substring(0, slash);
      }
      int bracket = path.indexOf(']');
      return bracket > 0 ? path.substring(0, bracket + 1) : path;
   }

   private String datastoreName(ManagedObjectReference ds) {
      Object n = ds == null ? null : inventory.getProperty(ds.getValue(), "name");
      if (n == null) {
         throw VcStandIn.notFoundFault("No datastore " + ds);
      }
      return n.toString();
   }

   private FileNotFound fileNotFound(String path) {
      FileNotFound fault = new FileNotFound();
      fault.setMessage("File " + path + " was not found");
      return fault;
   }

   public final class Namespaces {
      /**
       * The policy and size arguments are ignored, while vSphere applies the storage policy to the
       * new directory. The directory is added even if it is already kept.
       */
      public String CreateDirectory(ManagedObjectReference datastore, String displayName, String policy, Long size) {
         String path = "[" + datastoreName(datastore) + "] " + displayName;
         synchronized (files) {
            files.add(path);
         }
         return path;
      }

      public void DeleteDirectory(ManagedObjectReference datacenter, String datastorePath) {
         synchronized (files) {
            if (!files.remove(datastorePath)) {
               throw fileNotFound(datastorePath);
            }
            files.removeIf(f -> f.startsWith(datastorePath + "/"));
         }
      }

      public String ConvertNamespacePathToUuidPath(ManagedObjectReference datacenter, String namespaceUrl) {
         // The path is returned unchanged. vSphere converts a namespace path into the datastore's
         // UUID-based path.
         return namespaceUrl;
      }
   }

   public final class Files {
      public void makeDirectory(String name, ManagedObjectReference datacenter, Boolean createParentDirectories) {
         synchronized (files) {
            if (files.contains(name)) {
               com.vmware.vim.binding.vim.fault.FileAlreadyExists fault = new com.vmware.vim.binding.vim.fault.FileAlreadyExists();
               fault.setMessage("File " + name + " exists");
               throw fault;
            }
            String parent = parentPath(name);
            if (!Boolean.TRUE.equals(createParentDirectories) && !parent.endsWith("]") && !files.contains(parent)) {
               throw fileNotFound(parent);
            }
            for (String p = name; !p.endsWith("]") && !p.equals(parentPath(p)); p = parentPath(p)) {
               files.add(p);
            }
         }
      }

      public ManagedObjectReference delete(ManagedObjectReference datacenter, String datastorePath, String fileType) {
         synchronized (files) {
            if (!files.remove(datastorePath)) {
               return vc.finishedTask(datacenter, "FileManager.delete", null, fileNotFound(datastorePath));
            }
            files.removeIf(f -> f.startsWith(datastorePath + "/"));
         }
         return vc.finishedTask(datacenter, "FileManager.delete", null, null);
      }
   }

   /** Lists the files kept for a folder of its datastore, by the search spec's name patterns. */
   public final class Browser {
      private final String datastoreId;

      Browser(String datastoreId) {
         this.datastoreId = datastoreId;
      }

      /**
       * Each FileInfo gets only its path, and only names ending in .vmdk become VmDiskInfo.
       * vSphere also fills in the size, modification time and other details that the spec's
       * details ask for, and picks the info types from the spec's queries.
       */
      public ManagedObjectReference search(String datastorePath,
            com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec searchSpec) {
         ManagedObjectReference ds = inventory.ref(datastoreId);
         String folder = datastorePath == null ? "" : datastorePath.trim();
         if (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
         }
         String prefix = folder.endsWith("]") ? folder + " " : folder + "/";
         List<com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo> found = new ArrayList<>();
         synchronized (files) {
            if (!folder.endsWith("]") && !files.contains(folder)) {
               return vc.finishedTask(ds, "HostDatastoreBrowser.search", null, fileNotFound(folder));
            }
            for (String f : files) {
               if (!f.startsWith(prefix) || f.substring(prefix.length()).contains("/")) {
                  continue;
               }
               String name = f.substring(prefix.length());
               if (searchSpec != null && searchSpec.matchPattern != null && searchSpec.matchPattern.length > 0
                     && Arrays.stream(searchSpec.matchPattern).noneMatch(pat -> name.matches(glob(pat)))) {
                  continue;
               }
               com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo info = name.endsWith(".vmdk")
                     ? new com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo()
                     : new com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo();
               info.path = name;
               found.add(info);
            }
         }
         com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults r =
               new com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults();
         r.folderPath = folder;
         r.file = found.toArray(new com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[0]);
         return vc.finishedTask(ds, "HostDatastoreBrowser.search", r, null);
      }
   }

   private static String glob(String pattern) {
      StringBuilder sb = new StringBuilder();
      for (char c : pattern.toCharArray()) {
         if (c == '*') {
            sb.append(".*");
         } else if (c == '?') {
            sb.append('.');
         } else {
            sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
         }
      }
      return sb.toString();
   }

   public final class Disks {
      public ManagedObjectReference deleteVirtualDisk(String name, ManagedObjectReference datacenter) {
         synchronized (files) {
            if (!files.remove(name)) {
               return vc.finishedTask(datacenter, "VirtualDiskManager.deleteVirtualDisk", null, fileNotFound(name));
            }
            diskUuids.remove(name);
         }
         return vc.finishedTask(datacenter, "VirtualDiskManager.deleteVirtualDisk", null, null);
      }

      public ManagedObjectReference queryVirtualDiskInfo(String name, ManagedObjectReference datacenter,
            boolean includeParents) {
         synchronized (files) {
            if (!files.contains(name)) {
               return vc.finishedTask(datacenter, "VirtualDiskManager.queryVirtualDiskInfo", null, fileNotFound(name));
            }
         }
         // The finished task has no result. In vSphere this task's result holds the disk's
         // information.
         return vc.finishedTask(datacenter, "VirtualDiskManager.queryVirtualDiskInfo", null, null);
      }

      public void setVirtualDiskUuid(String name, ManagedObjectReference datacenter, String uuid) {
         synchronized (files) {
            if (!files.contains(name)) {
               throw fileNotFound(name);
            }
            diskUuids.put(name, uuid);
         }
      }
   }
}
