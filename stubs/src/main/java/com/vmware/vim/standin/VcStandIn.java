/* Stand-in host program (see HostStandIn): the VC. Serves the service instance and its content, the
 * session manager (login with the user and password the program was started with or with a token of
 * the token service; other calls need a logged-in session), the property collector over the in-memory
 * inventory, the view manager, the extension manager, the task manager and tasks (every task is
 * finished when it is returned), the HBR manager and the inventory objects themselves (their
 * properties, and power, reconfigure, register and unregister calls that change the inventory). */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VcStandIn implements PropertyCollectorStandIn.Source {
   private static final Logger log = LoggerFactory.getLogger(VcStandIn.class);

   static final String USER_SESSION = "standin.userSession";
   /** Calls that need no login, by method name. */
   private static final Set<String> OPEN_CALLS = new java.util.HashSet<>(Arrays.asList("getContent",
         "retrieveInternalContent", "retrieveContent", "login", "loginByToken", "currentTime"));

   private final Inventory inventory;
   private final JsonNode data;
   private final HostStandIn.Settings settings;
   private final Sts sts;
   private final AboutInfo about;
   private final AtomicLong ids = new AtomicLong(1000);
   /** Objects that are served but not in the inventory: their properties come from these readers. */
   private final Map<String, Function<String, Object>> computed = new ConcurrentHashMap<>();
   private final Map<String, String> computedTypes = new ConcurrentHashMap<>();
   private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
   private final Map<String, Extension> extensions = new LinkedHashMap<>();
   private final Map<String, ReplicationState> replications = new HashMap<>();
   private ServiceInstanceContent content;
   private InternalServiceInstanceContent internalContent;
   private CallPipeline pipeline;
   private PropertyCollectorStandIn propertyCollector;

   /**
    * The option of a VM's configuration file that carries its replication (JSON of its
    * ReplicationConfigSpec): a VM registered from the file is replicated so (see Folder.registerVm).
    */
   static final String REPLICATION_OPTION = "hbr_filter.replication";

   /** The HBR manager's record of one VM's replication. */
   static final class ReplicationState {
      ReplicationConfigSpec config;
      boolean paused;
      String imageId;
      /** The offline instance started and not yet stopped, null when none. */
      String offlineInstanceId;
   }

   VcStandIn(Inventory inventory, JsonNode data, HostStandIn.Settings settings, Sts sts) {
      this.data = data;
      this.inventory = inventory;
      this.settings = settings;
      this.sts = sts;
      JsonNode a = data.get("about");
      this.about = a == null ? new AboutInfo() : (AboutInfo) Inventory.data(a, AboutInfo.class);
      if (settings.vcUuid != null) {
         about.instanceUuid = settings.vcUuid;
      }
      if (about.instanceUuid == null) {
         about.instanceUuid = UUID.randomUUID().toString();
      }
      JsonNode ext = data.get("extensions");
      if (ext != null && ext.isArray()) {
         for (JsonNode e : ext) {
            Extension x = (Extension) Inventory.data(e, Extension.class);
            extensions.put(x.key, x);
         }
      }
   }

   /**
    * The hosts of the inventory are served by this program: their certificate (PEM bytes) and
    * thumbprints are those of its TLS certificate, unless the data file gives them. So are the
    * replication servers whose appliance VMs name the guest info key of their certificate without a
    * value: its PEM becomes the value.
    */
   void setHostCertificate(java.security.cert.X509Certificate cert) {
      String pem;
      try {
         pem = "-----BEGIN CERTIFICATE-----\n"
               + java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
               + "\n-----END CERTIFICATE-----\n";
      } catch (java.security.cert.CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
      String sha1 = com.vmware.jvsl.sessions.net.CertificateThumbprint.fromCertificate(cert, "SHA-1").toString();
      for (Inventory.Obj h : inventory.ofType("HostSystem")) {
         try {
            if (inventory.getProperty(h.id, "config.certificate") == null) {
               inventory.setProperty(h.id, "config.certificate", pem.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            if (inventory.getProperty(h.id, "summary.config.sslThumbprint") == null) {
               inventory.setProperty(h.id, "summary.config.sslThumbprint", sha1);
            }
         } catch (RuntimeException e) {
            log.warn("Certificate of host {} not set: {}", h.id, e.getMessage());
         }
      }
      for (Inventory.Obj vm : inventory.ofType("VirtualMachine")) {
         Object extra = inventory.getProperty(vm.id, "config.extraConfig");
         for (OptionValue o : extra == null ? new OptionValue[0] : (OptionValue[]) extra) {
            if ("guestinfo.hbr.hbrsrv-cert".equals(o.getKey()) && o.getValue() == null) {
               o.setValue(pem);
            }
         }
      }
   }

   String getInstanceUuid() {
      return about.instanceUuid;
   }

   ServiceInstanceContent getContent() {
      return content;
   }

   /** The address this program serves the VC and the inventory's hosts at. */
   String getAddress() {
      return settings.host;
   }

   @Override
   public Inventory getInventory() {
      return inventory;
   }

   java.util.Collection<UserSession> userSessions() {
      return sessions.values();
   }

   void register(CallPipeline p) {
      this.pipeline = p;
      content = new ServiceInstanceContent();
      content.about = about;
      content.rootFolder = rootFolder();
      propertyCollector = new PropertyCollectorStandIn(this);
      content.propertyCollector = p.register(PropertyCollector.class, "propertyCollector", propertyCollector);
      content.sessionManager = p.register(SessionManager.class, "SessionManager", new Sessions());
      content.extensionManager = p.register(ExtensionManager.class, "ExtensionManager", new Extensions());
      content.viewManager = p.register(ViewManager.class, "ViewManager", new Views());
      content.taskManager = p.register(TaskManager.class, "TaskManager", new Tasks());
      p.register(HbrManager.class, "HbrManager", new Hbr());
      computed(content.sessionManager, name -> "sessionList".equals(name) ? sessions.values().toArray(new UserSession[0]) : null);
      computed(content.extensionManager, name -> {
         if (!"extensionList".equals(name)) {
            return null;
         }
         synchronized (extensions) {
            return extensions.values().toArray(new Extension[0]);
         }
      });
      managers = new VcManagers(this, inventory, sts, p, data);
      managers.register(content);
      final com.vmware.vim.binding.vim.option.OptionValue[] settingValues = settings();
      content.setting = p.register(com.vmware.vim.binding.vim.option.OptionManager.class, "VpxSettings", new Object() {
         @SuppressWarnings("unused")
         public com.vmware.vim.binding.vim.option.OptionValue[] getSetting() {
            return settingValues;
         }
      });
      internalContent = new InternalServiceInstanceContent();
      internalContent.proxyService = p.register(com.vmware.vim.binding.vim.ProxyService.class, "ProxyService",
            new Proxies());
      p.register(ServiceInstance.class, "ServiceInstance", new Instance());
      for (Inventory.Obj o : inventory.all()) {
         registerEntity(o.type, o.id);
      }
      // each host's image configuration: the software packages it has (none are installed here)
      for (Inventory.Obj h : inventory.ofType("HostSystem")) {
         if (inventory.getProperty(h.id, "configManager.imageConfigManager") == null) {
            inventory.setProperty(h.id, "configManager.imageConfigManager", p.register(
                  com.vmware.vim.binding.vim.host.ImageConfigManager.class, "imageConfigManager-" + h.id, new Object() {
                     @SuppressWarnings("unused")
                     public com.vmware.vim.binding.vim.host.SoftwarePackage[] fetchSoftwarePackages() {
                        return new com.vmware.vim.binding.vim.host.SoftwarePackage[0];
                     }
                  }));
         }
      }
      p.setGuard(this::guard);
   }

   /** The VC settings: those of the data file, then its name and address (from the program's settings). */
   private com.vmware.vim.binding.vim.option.OptionValue[] settings() {
      Map<String, Object> values = new LinkedHashMap<>();
      values.put("VirtualCenter.InstanceName", "vc-" + settings.site);
      values.put("VirtualCenter.FQDN", settings.host);
      values.put("VirtualCenter.ManagedIP", settings.host);
      values.put("VirtualCenter.InstanceUuid", about.instanceUuid);
      values.put("config.vpxd.rhttpproxy.httpport", String.valueOf(settings.proxyHttpPort));
      if (data.get("settings") != null) {
         for (com.vmware.vim.binding.vim.option.OptionValue v : (com.vmware.vim.binding.vim.option.OptionValue[]) Inventory
               .data(data.get("settings"), com.vmware.vim.binding.vim.option.OptionValue[].class)) {
            values.put(v.key, v.value);
         }
      }
      List<com.vmware.vim.binding.vim.option.OptionValue> result = new ArrayList<>();
      for (Map.Entry<String, Object> e : values.entrySet()) {
         com.vmware.vim.binding.vim.option.OptionValue v = new com.vmware.vim.binding.vim.option.OptionValue();
         v.key = e.getKey();
         v.value = e.getValue();
         result.add(v);
      }
      return result.toArray(new com.vmware.vim.binding.vim.option.OptionValue[0]);
   }

   private void computed(ManagedObjectReference ref, Function<String, Object> reader) {
      computed.put(ref.getValue(), reader);
      computedTypes.put(ref.getValue(), ref.getType());
   }

   /** The type of a served object (inventory or computed), or null. */
   @Override
   public String typeOf(String id) {
      Inventory.Obj o = inventory.find(id);
      return o != null ? o.type : computedTypes.get(id);
   }

   /** A property of a served object; null when it has none. */
   @Override
   public Object property(String id, String path) {
      if (inventory.find(id) != null) {
         return inventory.getProperty(id, path);
      }
      Function<String, Object> reader = computed.get(id);
      if (reader == null) {
         return null;
      }
      String[] segs = path.split("\\.");
      Object v = reader.apply(segs[0]);
      for (int i = 1; i < segs.length && v != null; i++) {
         v = Inventory.read(v, segs[i]);
      }
      return v;
   }

   /** The top-level property names of a served object. */
   @Override
   public List<String> propertyNames(String id) {
      Inventory.Obj o = inventory.find(id);
      if (o != null) {
         synchronized (inventory) {
            return new ArrayList<>(o.props.keySet());
         }
      }
      return Collections.emptyList();
   }

   private ManagedObjectReference rootFolder() {
      for (Inventory.Obj o : inventory.ofType("Folder")) {
         if (!o.props.containsKey("parent")) {
            return o.ref();
         }
      }
      throw new IllegalStateException("The inventory has no root folder (a Folder without parent)");
   }

   private void registerEntity(String type, String id) {
      Class<?> iface = Inventory.typeClass(type);
      if (iface == null) {
         log.warn("No binding for inventory type {}; {} is not served", type, id);
         return;
      }
      pipeline.register(iface, new ManagedObjectReference(type, id), new Entity(id));
   }

   /** The session of the call being served. */
   private static Session session() {
      Activation a = CallPipeline.current();
      return a == null ? null : a.getSession();
   }

   static UserSession userSession(Session s) {
      SessionObject o = s == null ? null : s.getSessionObject(USER_SESSION);
      return o instanceof LoggedIn ? ((LoggedIn) o).user : null;
   }

   private VcManagers managers;

   private Exception guard(Activation a) {
      if (a.getMethod() != null && OPEN_CALLS.contains(a.getMethod().getName())) {
         return null;
      }
      String method = a.getRequest() == null ? null : a.getRequest().getMethodName();
      if (method != null && OPEN_CALLS.contains(method)) {
         return null;
      }
      if (userSession(a.getSession()) != null) {
         return null;
      }
      NotAuthenticated fault = new NotAuthenticated();
      fault.setMessage("The session is not authenticated");
      return fault;
   }

   private final class LoggedIn implements SessionObject {
      final UserSession user;

      LoggedIn(UserSession user) {
         this.user = user;
      }

      @Override
      public void sessionClosed() {
         sessions.remove(user.key);
      }
   }

   ManagedObjectReference newRef(String type, String prefix) {
      return new ManagedObjectReference(type, prefix + "-" + ids.incrementAndGet());
   }

   /** A task on the entity that finished at once with the result or the fault. */
   ManagedObjectReference finishedTask(ManagedObjectReference entity, String name, Object result, Exception fault) {
      ManagedObjectReference ref = newRef("Task", "task");
      TaskInfo info = new TaskInfo();
      info.key = ref.getValue();
      info.task = ref;
      info.name = name;
      info.descriptionId = name;
      info.entity = entity;
      if (entity != null) {
         Object n = inventory.getProperty(entity.getValue(), "name");
         info.entityName = n == null ? null : n.toString();
      }
      info.state = fault == null ? TaskInfo.State.success : TaskInfo.State.error;
      info.result = result;
      info.error = fault;
      info.progress = 100;
      Calendar now = Calendar.getInstance();
      info.queueTime = now;
      info.startTime = now;
      info.completeTime = now;
      info.cancelable = false;
      UserSession u = userSession(session());
      if (u != null) {
         com.vmware.vim.binding.vim.TaskReasonUser reason = new com.vmware.vim.binding.vim.TaskReasonUser();
         reason.userName = u.userName;
         info.reason = reason;
      }
      Map<String, Object> props = new LinkedHashMap<>();
      props.put("info", info);
      inventory.add(ref.getValue(), "Task", props);
      registerEntity("Task", ref.getValue());
      return ref;
   }

   private static ManagedObjectNotFound notFound(ManagedObjectReference ref) {
      ManagedObjectNotFound fault = new ManagedObjectNotFound(ref);
      fault.setMessage("No object " + ref);
      return fault;
   }

   private Inventory.Obj existing(ManagedObjectReference ref) {
      Inventory.Obj o = ref == null ? null : inventory.find(ref.getValue());
      if (o == null) {
         throw notFound(ref);
      }
      return o;
   }

   // ---------------------------------------------------------------------------------------------

   public final class Instance {
      public ServiceInstanceContent getContent() {
         return content;
      }

      public ServiceInstanceContent retrieveContent() {
         return content;
      }

      public InternalServiceInstanceContent retrieveInternalContent() {
         return internalContent;
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }
   }

   /** The endpoints of the VC's reverse proxy, kept in memory. */
   public final class Proxies {
      private final List<com.vmware.vim.binding.vim.ProxyService.EndpointSpec> endpoints = new ArrayList<>();

      public synchronized void createEndpoint(com.vmware.vim.binding.vim.ProxyService.EndpointSpec endpoint) {
         for (com.vmware.vim.binding.vim.ProxyService.EndpointSpec e : endpoints) {
            if (e.serverNamespace != null && e.serverNamespace.equals(endpoint.serverNamespace)) {
               com.vmware.vim.binding.vim.fault.AlreadyExists fault = new com.vmware.vim.binding.vim.fault.AlreadyExists();
               fault.setMessage("Endpoint " + endpoint.serverNamespace + " exists");
               throw fault;
            }
         }
         endpoints.add(endpoint);
      }

      public synchronized void removeEndpoint(com.vmware.vim.binding.vim.ProxyService.EndpointSpec endpoint) {
         if (!endpoints.removeIf(e -> e.serverNamespace != null && e.serverNamespace.equals(endpoint.serverNamespace))) {
            throw notFoundFault("No endpoint " + endpoint.serverNamespace);
         }
      }

      public synchronized com.vmware.vim.binding.vim.ProxyService.EndpointSpec[] getEndpointList() {
         return endpoints.toArray(new com.vmware.vim.binding.vim.ProxyService.EndpointSpec[0]);
      }
   }

   public final class Sessions {
      private UserSession start(String userName, String locale) {
         Session s = session();
         UserSession u = new UserSession();
         u.key = UUID.randomUUID().toString();
         u.userName = userName;
         u.fullName = userName;
         u.locale = locale == null ? "en" : locale;
         u.messageLocale = u.locale;
         u.loginTime = Calendar.getInstance();
         u.lastActiveTime = u.loginTime;
         if (s != null) {
            UserSession old = userSession(s);
            if (old != null) {
               sessions.remove(old.key);
            }
            s.putSessionObject(USER_SESSION, new LoggedIn(u));
         }
         sessions.put(u.key, u);
         log.info("VC login of {}", userName);
         return u;
      }

      public UserSession login(String userName, String password, String locale) {
         if (!sts.checkPassword(userName, password)) {
            log.info("VC login of {} refused", userName);
            InvalidLogin fault = new InvalidLogin();
            fault.setMessage("Cannot complete login due to an incorrect user name or password.");
            throw fault;
         }
         return start(userName, locale);
      }

      public UserSession loginByToken(String locale) {
         Activation a = CallPipeline.current();
         SamlToken token = a == null || a.getRequest() == null ? null : sts.verify(a.getRequest().getSamlToken());
         if (token == null) {
            InvalidLogin fault = new InvalidLogin();
            fault.setMessage("Cannot complete login: no valid token");
            throw fault;
         }
         return start(token.getSubject().getDomain().toUpperCase() + "\\" + token.getSubject().getName(), locale);
      }

      public void logout() {
         Session s = session();
         UserSession u = userSession(s);
         if (u != null) {
            sessions.remove(u.key);
            s.putSessionObject(USER_SESSION, null);
         }
      }

      public boolean sessionIsActive(String sessionID, String userName) {
         UserSession u = sessionID == null ? null : sessions.get(sessionID);
         return u != null && (userName == null || userName.equals(u.userName));
      }

      public UserSession[] getSessionList() {
         return sessions.values().toArray(new UserSession[0]);
      }

      public UserSession getCurrentSession() {
         return userSession(session());
      }
   }

   public final class Extensions {
      public Extension findExtension(String extensionKey) {
         synchronized (extensions) {
            return extensions.get(extensionKey);
         }
      }

      public Extension[] getExtensionList() {
         synchronized (extensions) {
            return extensions.values().toArray(new Extension[0]);
         }
      }

      public ManagedObjectReference[] queryManagedBy(String extensionKey) {
         List<ManagedObjectReference> result = new ArrayList<>();
         for (Inventory.Obj o : inventory.all()) {
            Object managedBy = inventory.getProperty(o.id, "config.managedBy.extensionKey");
            if (extensionKey != null && extensionKey.equals(managedBy)) {
               result.add(o.ref());
            }
         }
         return result.toArray(new ManagedObjectReference[0]);
      }

      public void registerExtension(Extension extension) {
         if (extension == null || extension.key == null) {
            throw new InvalidArgument("extension");
         }
         synchronized (extensions) {
            if (extensions.containsKey(extension.key)) {
               com.vmware.vim.binding.vim.fault.AlreadyExists fault = new com.vmware.vim.binding.vim.fault.AlreadyExists();
               fault.setMessage("Extension " + extension.key + " is registered");
               throw fault;
            }
            extensions.put(extension.key, extension);
         }
         inventory.changed();
         log.info("Extension {} registered", extension.key);
      }

      public void updateExtension(Extension extension) {
         synchronized (extensions) {
            if (extension == null || !extensions.containsKey(extension.key)) {
               throw notFoundFault("Extension " + (extension == null ? null : extension.key) + " is not registered");
            }
            extensions.put(extension.key, extension);
         }
         inventory.changed();
      }

      public void unregisterExtension(String extensionKey) {
         synchronized (extensions) {
            if (extensions.remove(extensionKey) == null) {
               throw notFoundFault("Extension " + extensionKey + " is not registered");
            }
         }
         inventory.changed();
         log.info("Extension {} unregistered", extensionKey);
      }

      public void setCertificate(String extensionKey, String certificatePem) {
         synchronized (extensions) {
            if (!extensions.containsKey(extensionKey)) {
               throw notFoundFault("Extension " + extensionKey + " is not registered");
            }
            extensionCertificates.put(extensionKey, certificatePem);
         }
      }
   }

   private final Map<String, String> extensionCertificates = new HashMap<>();

   static NotFound notFoundFault(String message) {
      NotFound fault = new NotFound();
      fault.setMessage(message);
      return fault;
   }

   public final class Views {
      public ManagedObjectReference createContainerView(ManagedObjectReference container, TypeName[] type,
            boolean recursive) {
         existing(container);
         final ManagedObjectReference ref = newRef(MoRef.getVmodlTypeName(ContainerView.class), "session-view");
         final List<String> types = new ArrayList<>();
         if (type != null) {
            for (TypeName t : type) {
               types.add(t.getName());
            }
         }
         Function<String, Object> reader = name -> {
            switch (name) {
            case "view":
               return contained(container, types, recursive);
            case "container":
               return container;
            case "type":
               return type;
            default:
               return null;
            }
         };
         computed(ref, reader);
         pipeline.register(ContainerView.class, ref, new ViewObject(ref, reader));
         return ref;
      }
   }

   public final class ViewObject {
      private final ManagedObjectReference ref;
      private final Function<String, Object> reader;

      ViewObject(ManagedObjectReference ref, Function<String, Object> reader) {
         this.ref = ref;
         this.reader = reader;
      }

      public ManagedObjectReference[] getView() {
         return (ManagedObjectReference[]) reader.apply("view");
      }

      public void destroyView() {
         computed.remove(ref.getValue());
         computedTypes.remove(ref.getValue());
         pipeline.unregister(ref.getValue());
      }
   }

   /** The objects below the container (its children, or all descendants) of the types asked for. */
   ManagedObjectReference[] contained(ManagedObjectReference container, List<String> types, boolean recursive) {
      List<ManagedObjectReference> result = new ArrayList<>();
      java.util.Set<String> seen = new java.util.HashSet<>();
      collectChildren(container.getValue(), types, recursive, result, seen);
      return result.toArray(new ManagedObjectReference[0]);
   }

   private void collectChildren(String id, List<String> types, boolean recursive, List<ManagedObjectReference> out,
         java.util.Set<String> seen) {
      for (Inventory.Obj o : inventory.all()) {
         Object parent = o.props.get("parent");
         if (!(parent instanceof ManagedObjectReference) || !id.equals(((ManagedObjectReference) parent).getValue())
               || !seen.add(o.id)) {
            continue;
         }
         if (types.isEmpty() || types.stream().anyMatch(t -> Inventory.isA(o.type, t))) {
            out.add(o.ref());
         }
         if (recursive) {
            collectChildren(o.id, types, true, out, seen);
         }
      }
      // VMs and hosts hang off folders/compute resources by their own references too
      Inventory.Obj self = inventory.find(id);
      if (self != null && ("HostSystem".equals(self.type))) {
         for (Inventory.Obj vm : inventory.ofType("VirtualMachine")) {
            Object host = inventory.getProperty(vm.id, "runtime.host");
            if (host instanceof ManagedObjectReference && id.equals(((ManagedObjectReference) host).getValue())
                  && seen.add(vm.id) && (types.isEmpty() || types.stream().anyMatch(t -> Inventory.isA(vm.type, t)))) {
               out.add(vm.ref());
            }
         }
      }
   }

   public final class Tasks {
      public TaskInfo createTask(ManagedObjectReference obj, String taskTypeId, String initiatedBy, boolean cancelable,
            String parentTaskKey, String activationId) {
         ManagedObjectReference ref = newRef("Task", "task");
         TaskInfo info = new TaskInfo();
         info.key = ref.getValue();
         info.task = ref;
         info.name = taskTypeId;
         info.descriptionId = taskTypeId;
         info.entity = obj;
         if (obj != null) {
            Object n = inventory.getProperty(obj.getValue(), "name");
            info.entityName = n == null ? null : n.toString();
         }
         info.state = TaskInfo.State.queued;
         info.cancelable = cancelable;
         info.queueTime = Calendar.getInstance();
         com.vmware.vim.binding.vim.TaskReasonUser reason = new com.vmware.vim.binding.vim.TaskReasonUser();
         reason.userName = initiatedBy;
         info.reason = reason;
         Map<String, Object> props = new LinkedHashMap<>();
         props.put("info", info);
         inventory.add(ref.getValue(), "Task", props);
         registerEntity("Task", ref.getValue());
         return info;
      }
   }

   // ---------------------------------------------------------------------------------------------

   /** Calls on one inventory object (properties are read by MoProxy from the inventory). */
   public final class Entity {
      private final String id;

      Entity(String id) {
         this.id = id;
      }

      /** The roles of the caller on this entity. */
      public int[] getEffectiveRole() {
         UserSession u = userSession(session());
         return managers.effectiveRoles(u == null ? null : u.userName, ref());
      }

      private ManagedObjectReference ref() {
         ManagedObjectReference r = inventory.ref(id);
         if (r == null) {
            throw notFound(new ManagedObjectReference(null, id));
         }
         return r;
      }

      private void requireVm() {
         if (!"VirtualMachine".equals(ref().getType())) {
            InvalidArgument fault = new InvalidArgument("_this");
            fault.setMessage(id + " is no virtual machine");
            throw fault;
         }
      }

      private ManagedObjectReference power(String state, ManagedObjectReference host, String taskName) {
         requireVm();
         Object current = inventory.getProperty(id, "runtime.powerState");
         if (current != null && state.equals(current.toString())) {
            com.vmware.vim.binding.vim.fault.InvalidPowerState fault = new com.vmware.vim.binding.vim.fault.InvalidPowerState();
            fault.setMessage("The virtual machine is " + current);
            return finishedTask(ref(), taskName, null, fault);
         }
         setEnum("runtime.powerState", com.vmware.vim.binding.vim.VirtualMachine.PowerState.valueOf(state));
         if (host != null) {
            inventory.setProperty(id, "runtime.host", host);
         }
         return finishedTask(ref(), taskName, null, null);
      }

      private void setEnum(String path, Object value) {
         Object current = inventory.getProperty(id, path);
         inventory.setProperty(id, path, current instanceof String ? value.toString() : value);
      }

      public ManagedObjectReference powerOn(ManagedObjectReference host) {
         return power("poweredOn", host, "VirtualMachine.powerOn");
      }

      public ManagedObjectReference powerOff() {
         return power("poweredOff", null, "VirtualMachine.powerOff");
      }

      /**
       * The VM is marked powered off at once, with no check that guest tools are running. In
       * vSphere, ShutdownGuest only asks the guest OS to shut down and returns before the power
       * state changes, and it fails when VMware Tools is not running.
       */
      public void shutdownGuest() {
         requireVm();
         setEnum("runtime.powerState", com.vmware.vim.binding.vim.VirtualMachine.PowerState.poweredOff);
      }

      /**
       * Only the spec members named below, vApp property removals and device changes reach the
       * inventory; every other ConfigSpec member is ignored. vSphere's ReconfigVM_Task applies the
       * whole spec.
       */
      public ManagedObjectReference reconfigure(com.vmware.vim.binding.vim.vm.ConfigSpec spec) {
         requireVm();
         if (spec != null) {
            for (String member : new String[] { "name", "annotation", "files", "managedBy", "extraConfig",
                  "vmProfile", "cpuAllocation", "memoryMB", "numCPUs" }) {
               Object v;
               try {
                  v = Inventory.read(spec, member);
               } catch (RuntimeException e) {
                  continue;
               }
               if (v == null) {
                  continue;
               }
               try {
                  if ("name".equals(member)) {
                     inventory.setProperty(id, "name", v);
                  }
                  if ("extraConfig".equals(member)) {
                     setExtraConfig(inventory, id, (OptionValue[]) v);
                     continue;
                  }
                  inventory.setProperty(id, "config." + member, v);
               } catch (RuntimeException e) {
                  log.debug("Reconfigure of {} skips {}: {}", id, member, e.getMessage());
               }
            }
            // vApp properties removed by key (an OVF property dropped from the VM)
            Object vmProps = inventory.getProperty(id, "config.vAppConfig.property");
            if (spec.getVAppConfig() != null && spec.getVAppConfig().getProperty() != null && vmProps != null) {
               List<com.vmware.vim.binding.vim.vApp.PropertyInfo> kept = new ArrayList<>(
                     Arrays.asList((com.vmware.vim.binding.vim.vApp.PropertyInfo[]) vmProps));
               for (com.vmware.vim.binding.vim.vApp.PropertySpec p : spec.getVAppConfig().getProperty()) {
                  if (p.getOperation() == com.vmware.vim.binding.vim.option.ArrayUpdateSpec.Operation.remove) {
                     kept.removeIf(i -> String.valueOf(i.getKey()).equals(String.valueOf(p.getRemoveKey())));
                  }
               }
               inventory.setProperty(id, "config.vAppConfig.property",
                     kept.toArray(new com.vmware.vim.binding.vim.vApp.PropertyInfo[0]));
            }
            // devices added, removed or replaced, by their key
            if (spec.getDeviceChange() != null) {
               List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(
                     (VirtualDevice[]) inventory.getProperty(id, "config.hardware.device")));
               for (com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec c : spec.getDeviceChange()) {
                  devices.removeIf(d -> d.getKey() == c.getDevice().getKey());
                  if (c.getOperation() != com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation.remove) {
                     devices.add(c.getDevice());
                  }
               }
               inventory.setProperty(id, "config.hardware.device", devices.toArray(new VirtualDevice[0]));
            }
         }
         inventory.changed();
         return finishedTask(ref(), "VirtualMachine.reconfigure", null, null);
      }

      /** Sets options of a VM's extra configuration (its guest info among them), keeping the others. */
      static void setExtraConfig(Inventory inventory, String vm, OptionValue[] values) {
         Map<String, OptionValue> merged = new LinkedHashMap<>();
         Object current = inventory.getProperty(vm, "config.extraConfig");
         for (OptionValue o : current instanceof OptionValue[] ? (OptionValue[]) current : new OptionValue[0]) {
            merged.put(o.getKey(), o);
         }
         for (OptionValue o : values) {
            merged.put(o.getKey(), o);
         }
         inventory.setProperty(vm, "config.extraConfig", merged.values().toArray(new OptionValue[0]));
      }

      public void reload() {
         ref();
         inventory.changed();
      }

      /**
       * The configuration file at the new path is not read here, only recorded as the VM's path.
       * vSphere's reloadVirtualMachineFromPath_Task reloads the VM's configuration from that file.
       */
      public ManagedObjectReference reloadFromPath(String configurationPath) {
         requireVm();
         inventory.setProperty(id, "config.files.vmPathName", configurationPath);
         return finishedTask(ref(), "VirtualMachine.reloadFromPath", null, null);
      }

      /**
       * The consolidate argument is ignored and the snapshot property is simply cleared. vSphere's
       * RemoveAllSnapshots_Task also consolidates the disks when consolidate is true or omitted.
       */
      public ManagedObjectReference removeAllSnapshots(Boolean consolidate) {
         requireVm();
         inventory.setProperty(id, "snapshot", null);
         return finishedTask(ref(), "VirtualMachine.removeAllSnapshots", null, null);
      }

      /**
       * No power state check is made, so a powered-on VM is unregistered as well. vSphere's
       * UnregisterVM refuses a powered-on VM with InvalidPowerState.
       */
      public void unregister() {
         requireVm();
         removeFromParent(ref());
         inventory.remove(id);
         pipeline.unregister(id);
         log.info("VM {} unregistered", id);
      }

      /**
       * Only the inventory entry and its served object are dropped. vSphere's Destroy_Task of a VM
       * also deletes the VM's files from its datastore.
       */
      public ManagedObjectReference destroy() {
         ManagedObjectReference r = ref();
         removeFromParent(r);
         inventory.remove(id);
         pipeline.unregister(id);
         return finishedTask(null, r.getType() + ".destroy", null, null);
      }

      public ManagedObjectReference registerVm(String path, String name, boolean asTemplate, ManagedObjectReference pool,
            ManagedObjectReference host) throws java.io.IOException {
         Inventory.Obj folder = existing(ref());
         ManagedObjectReference vm = newRef("VirtualMachine", "vm");
         Object vmx = managers.readFile(path);
         Map<String, Object> props = new LinkedHashMap<>();
         String vmName = name != null ? name : path.replaceAll(".*/", "").replaceAll("\\.vmx$", "");
         props.put("name", vmName);
         props.put("parent", folder.ref());
         inventory.add(vm.getValue(), "VirtualMachine", props);
         try {
            if (vmx instanceof JsonNode) {
               // the configuration the file holds (a replicated VM's, written by the replication server)
               com.vmware.vim.binding.vim.vm.ConfigInfo config = (com.vmware.vim.binding.vim.vm.ConfigInfo)
                     com.vmware.vim.vmomi.core.impl.JsonCodec.decode((JsonNode) vmx, com.vmware.vim.binding.vim.vm.ConfigInfo.class);
               // the replication the file carries (the dormant one of an image for optimized reprotect)
               // is the HBR manager's from now on
               List<OptionValue> options = new ArrayList<>();
               for (OptionValue o : config.extraConfig == null ? new OptionValue[0] : config.extraConfig) {
                  if (REPLICATION_OPTION.equals(o.getKey())) {
                     ReplicationState s = new ReplicationState();
                     s.config = (ReplicationConfigSpec) com.vmware.vim.vmomi.core.impl.JsonCodec.decode(
                           com.vmware.vim.vmomi.core.impl.JsonCodec.mapper().readTree((String) o.getValue()),
                           ReplicationConfigSpec.class);
                     synchronized (replications) {
                        replications.put(vm.getValue(), s);
                     }
                  } else {
                     options.add(o);
                  }
               }
               config.extraConfig = options.toArray(new OptionValue[0]);
               inventory.setProperty(vm.getValue(), "config", config);
            } else {
               inventory.setProperty(vm.getValue(), "config.uuid", UUID.randomUUID().toString());
               inventory.setProperty(vm.getValue(), "config.instanceUuid", UUID.randomUUID().toString());
            }
            inventory.setProperty(vm.getValue(), "config.name", vmName);
            inventory.setProperty(vm.getValue(), "config.template", asTemplate);
            inventory.setProperty(vm.getValue(), "config.files.vmPathName", path);
            inventory.setProperty(vm.getValue(), "runtime.powerState",
                  com.vmware.vim.binding.vim.VirtualMachine.PowerState.poweredOff);
            inventory.setProperty(vm.getValue(), "runtime.connectionState",
                  com.vmware.vim.binding.vim.VirtualMachine.ConnectionState.connected);
            if (host != null) {
               inventory.setProperty(vm.getValue(), "runtime.host", host);
            }
            if (pool != null) {
               inventory.setProperty(vm.getValue(), "resourcePool", pool);
            }
         } catch (RuntimeException e) {
            log.debug("Registered VM {} lacks a property: {}", vm.getValue(), e.getMessage());
         }
         addChild(folder.id, "childEntity", vm);
         registerEntity("VirtualMachine", vm.getValue());
         log.info("VM {} registered from {}", vm.getValue(), path);
         return finishedTask(folder.ref(), "Folder.registerVm", vm, null);
      }

      // Host service system, virtual NIC manager

      private com.vmware.vim.binding.vim.host.Service service(String key) {
         Object services = inventory.getProperty(id, "serviceInfo.service");
         if (services instanceof Object[]) {
            for (Object o : (Object[]) services) {
               if (o instanceof com.vmware.vim.binding.vim.host.Service
                     && key != null && key.equals(((com.vmware.vim.binding.vim.host.Service) o).key)) {
                  return (com.vmware.vim.binding.vim.host.Service) o;
               }
            }
         }
         throw notFoundFault("No service " + key + " on " + id);
      }

      public void start(String key) {
         service(key).running = true;
         inventory.changed();
      }

      public void stop(String key) {
         service(key).running = false;
         inventory.changed();
      }

      public void updatePolicy(String key, String policy) {
         Inventory.write(service(key), "policy", policy);
         inventory.changed();
      }

      public com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig queryNetConfig(String nicType) {
         Object configs = inventory.getProperty(id, "netConfig");
         if (configs instanceof Object[]) {
            for (Object o : (Object[]) configs) {
               if (o instanceof com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig
                     && nicType != null && nicType.equals(((com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig) o).nicType)) {
                  return (com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig) o;
               }
            }
         }
         return null;
      }

      // Host certificates and keys

      public void updateSslThumbprintInfo(com.vmware.vim.binding.vim.host.SslThumbprintInfo sslThumbprintInfo,
            String actionType) {
         Object current = inventory.getProperty(id, "config.sslThumbprintData");
         List<com.vmware.vim.binding.vim.host.SslThumbprintInfo> list = new ArrayList<>();
         if (current instanceof com.vmware.vim.binding.vim.host.SslThumbprintInfo[]) {
            list.addAll(Arrays.asList((com.vmware.vim.binding.vim.host.SslThumbprintInfo[]) current));
         }
         String json = sslThumbprintInfo == null ? null : String.valueOf(
               com.vmware.vim.vmomi.core.impl.JsonCodec.encode(sslThumbprintInfo, Object.class));
         list.removeIf(i -> json != null && json.equals(String.valueOf(
               com.vmware.vim.vmomi.core.impl.JsonCodec.encode(i, Object.class))));
         if (!"remove".equalsIgnoreCase(actionType) && sslThumbprintInfo != null) {
            list.add(sslThumbprintInfo);
         }
         inventory.setProperty(id, "config.sslThumbprintData",
               list.toArray(new com.vmware.vim.binding.vim.host.SslThumbprintInfo[0]));
      }

      /**
       * keyId is ignored and the host is just marked safe. In vSphere, the given key becomes the
       * host's crypto key.
       */
      public void configureCryptoKey(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) {
         ref();
         inventory.setProperty(id, "runtime.cryptoState", com.vmware.vim.binding.vim.HostSystem.CryptoState.safe.name());
      }

      // Custom values of any entity

      public void setCustomValue(String key, String value) {
         ref();
         Object current = inventory.getProperty(id, "customValue");
         Map<String, String> values = new LinkedHashMap<>();
         if (current instanceof com.vmware.vim.binding.vim.CustomFieldsManager.Value[]) {
            for (com.vmware.vim.binding.vim.CustomFieldsManager.Value v : (com.vmware.vim.binding.vim.CustomFieldsManager.Value[]) current) {
               Object k = Inventory.read(v, "key");
               Object val = Inventory.read(v, "value");
               values.put(String.valueOf(k), val == null ? null : val.toString());
            }
         }
         values.put(key, value);
         List<com.vmware.vim.binding.vim.CustomFieldsManager.Value> list = new ArrayList<>();
         for (Map.Entry<String, String> e : values.entrySet()) {
            com.vmware.vim.binding.vim.CustomFieldsManager.Value v = new com.vmware.vim.binding.vim.CustomFieldsManager.Value();
            try {
               Inventory.write(v, "key", customFieldKey(e.getKey()));
               Inventory.write(v, "value", e.getValue());
            } catch (RuntimeException ex) {
               log.debug("Custom value without key/value members: {}", ex.getMessage());
            }
            list.add(v);
         }
         inventory.setProperty(id, "customValue", list.toArray(new com.vmware.vim.binding.vim.CustomFieldsManager.Value[0]));
      }

      // Task calls

      private TaskInfo info() {
         Object info = inventory.getProperty(id, "info");
         if (!(info instanceof TaskInfo)) {
            throw notFound(new ManagedObjectReference("Task", id));
         }
         return (TaskInfo) info;
      }

      public void cancel() {
         TaskInfo info = info();
         if (info.state == TaskInfo.State.queued || info.state == TaskInfo.State.running) {
            info.cancelled = true;
            info.state = TaskInfo.State.error;
            com.vmware.vim.binding.vmodl.fault.RequestCanceled fault = new com.vmware.vim.binding.vmodl.fault.RequestCanceled();
            fault.setMessage("The task was canceled");
            info.error = fault;
            info.completeTime = Calendar.getInstance();
            inventory.changed();
         }
      }

      public void setState(TaskInfo.State state, Object result, Exception fault) {
         TaskInfo info = info();
         info.state = state;
         info.result = result;
         info.error = fault;
         if (state == TaskInfo.State.running && info.startTime == null) {
            info.startTime = Calendar.getInstance();
         }
         if (state == TaskInfo.State.success || state == TaskInfo.State.error) {
            info.completeTime = Calendar.getInstance();
            info.progress = 100;
         }
         inventory.changed();
      }

      public void UpdateProgress(int percentDone) {
         info().progress = percentDone;
         inventory.changed();
      }

      public void UpdateDescription(LocalizableMessage description) {
         info().description = description;
         inventory.changed();
      }
   }

   private final Map<String, Integer> customFields = new LinkedHashMap<>();

   private synchronized Integer customFieldKey(String name) {
      Integer key = customFields.get(name);
      if (key == null) {
         try {
            key = Integer.valueOf(name);
         } catch (NumberFormatException e) {
            key = customFields.size() + 100;
         }
         customFields.put(name, key);
      }
      return key;
   }

   private void removeFromParent(ManagedObjectReference child) {
      Object parent = inventory.getProperty(child.getValue(), "parent");
      if (!(parent instanceof ManagedObjectReference)) {
         return;
      }
      String pid = ((ManagedObjectReference) parent).getValue();
      for (String p : new String[] { "childEntity", "vm", "host", "datastore" }) {
         Object v = inventory.getProperty(pid, p);
         if (v instanceof ManagedObjectReference[]) {
            List<ManagedObjectReference> list = new ArrayList<>(Arrays.asList((ManagedObjectReference[]) v));
            if (list.remove(child)) {
               inventory.setProperty(pid, p, list.toArray(new ManagedObjectReference[0]));
            }
         }
      }
   }

   private void addChild(String parentId, String property, ManagedObjectReference child) {
      Object v = inventory.getProperty(parentId, property);
      List<ManagedObjectReference> list = new ArrayList<>();
      if (v instanceof ManagedObjectReference[]) {
         list.addAll(Arrays.asList((ManagedObjectReference[]) v));
      }
      list.add(child);
      inventory.setProperty(parentId, property, list.toArray(new ManagedObjectReference[0]));
   }

   // ---------------------------------------------------------------------------------------------

   /** Writes (null content: removes) a file in the datastores: see VcManagers.writeFile. */
   void writeFile(String path, Object content) {
      managers.writeFile(path, content);
   }

   /** Replication of VMs as the VC's HBR manager keeps it. */
   public final class Hbr {
      private com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault configFault(String message,
            com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault.ReasonForFault reason) {
         com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault fault = new com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault();
         fault.setMessage(message);
         fault.setReason(reason.name());
         return fault;
      }

      private ReplicationState state(ManagedObjectReference vm) {
         existing(vm);
         synchronized (replications) {
            ReplicationState s = replications.get(vm.getValue());
            if (s == null) {
               throw configFault("Replication is not configured for " + vm.getValue(),
                     com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled);
            }
            return s;
         }
      }

      public ManagedObjectReference enableReplication(ManagedObjectReference vm, ReplicationConfigSpec replicationConfig) {
         existing(vm);
         synchronized (replications) {
            if (replications.containsKey(vm.getValue())) {
               return finishedTask(vm, "HbrManager.enableReplication", null, configFault("Replication is already "
                     + "configured for " + vm.getValue(), com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault
                     .ReasonForFault.replicationAlreadyEnabled));
            }
            ReplicationState s = new ReplicationState();
            s.config = replicationConfig;
            replications.put(vm.getValue(), s);
         }
         inventory.changed();
         return finishedTask(vm, "HbrManager.enableReplication", null, null);
      }

      public ManagedObjectReference disableReplication(ManagedObjectReference vm) {
         state(vm);
         synchronized (replications) {
            replications.remove(vm.getValue());
         }
         inventory.changed();
         return finishedTask(vm, "HbrManager.disableReplication", null, null);
      }

      public ManagedObjectReference pauseReplication(ManagedObjectReference vm) {
         state(vm).paused = true;
         inventory.changed();
         return finishedTask(vm, "HbrManager.pauseReplication", null, null);
      }

      public ManagedObjectReference resumeReplication(ManagedObjectReference vm) {
         state(vm).paused = false;
         inventory.changed();
         return finishedTask(vm, "HbrManager.resumeReplication", null, null);
      }

      public ManagedObjectReference reconfigureReplication(ManagedObjectReference vm, ReplicationConfigSpec reconfigSpec) {
         state(vm).config = reconfigSpec;
         inventory.changed();
         return finishedTask(vm, "HbrManager.reconfigureReplication", null, null);
      }

      public ReplicationConfigSpec retrieveReplicationConfig(ManagedObjectReference vm) {
         return state(vm).config;
      }

      /** An online sync of the VM: the instance is made at once (it becomes the image of the replication). */
      public ManagedObjectReference createInstance(ManagedObjectReference vm, String instanceId) {
         makeInstance(vm, state(vm), instanceId);
         return finishedTask(vm, "HbrManager.createInstance", null, null);
      }

      /**
       * Makes an instance and sends it to the replication server the VM's configuration names, with
       * the VM's configuration and the replication ids of its disks.
       */
      private void makeInstance(ManagedObjectReference vm, ReplicationState s, String instanceId) {
         s.imageId = instanceId;
         ReplicationConfigSpec c = s.config;
         boolean encrypted = Boolean.TRUE.equals(c.netEncryptionEnabled);
         String address = encrypted ? c.encryptionDestination : c.destination;
         int port = encrypted && c.encryptionPort != null ? c.encryptionPort : c.port;
         inventory.changed();
         com.fasterxml.jackson.databind.node.ObjectNode disks = com.vmware.vim.vmomi.core.impl.JsonCodec.mapper()
               .createObjectNode();
         for (ReplicationConfigSpec.DiskSettings d : c.disk == null ? new ReplicationConfigSpec.DiskSettings[0] : c.disk) {
            disks.put(String.valueOf(d.key), d.diskReplicationId);
         }
         JsonNode config = com.vmware.vim.vmomi.core.impl.JsonCodec.encode(inventory.getProperty(vm.getValue(), "config"),
               com.vmware.vim.binding.vim.vm.ConfigInfo.class);
         if (!HbrStandIn.sendInstance(address, port, c.vmReplicationId, instanceId, config, disks)) {
            com.vmware.vim.binding.vim.fault.ReplicationVmFault fault = new com.vmware.vim.binding.vim.fault.ReplicationVmFault();
            fault.setMessage("The replication server at " + address + ":" + port + " has no group " + c.vmReplicationId);
            fault.setReason(com.vmware.vim.binding.vim.fault.ReplicationVmFault.ReasonForFault.invalidState.name());
            throw fault;
         }
      }

      /**
       * An offline sync of the powered-off VM: the instance is made at once, as by createInstance,
       * and stays open until stopOfflineInstance. The task of a powered-on VM fails.
       */
      public ManagedObjectReference startOfflineInstance(ManagedObjectReference vm, String instanceId) {
         ReplicationState s = state(vm);
         if ("poweredOn".equals(String.valueOf(inventory.getProperty(vm.getValue(), "runtime.powerState")))) {
            com.vmware.vim.binding.vim.fault.ReplicationVmFault fault = new com.vmware.vim.binding.vim.fault.ReplicationVmFault();
            fault.setMessage(vm.getValue() + " is powered on");
            fault.setReason(com.vmware.vim.binding.vim.fault.ReplicationVmFault.ReasonForFault.poweredOn.name());
            return finishedTask(vm, "HbrManager.startOfflineInstance", null, fault);
         }
         makeInstance(vm, s, instanceId);
         s.offlineInstanceId = instanceId;
         return finishedTask(vm, "HbrManager.startOfflineInstance", null, null);
      }

      /** Ends the VM's offline instance (the given one, or any when null); none open is no error. */
      public ManagedObjectReference stopOfflineInstance(ManagedObjectReference vm, String instanceId) {
         ReplicationState s = state(vm);
         if (instanceId == null || instanceId.equals(s.offlineInstanceId)) {
            s.offlineInstanceId = null;
         }
         return finishedTask(vm, "HbrManager.stopOfflineInstance", null, null);
      }

      public ManagedObjectReference fullSync(ManagedObjectReference vm) {
         ReplicationState s = state(vm);
         s.imageId = UUID.randomUUID().toString();
         return finishedTask(vm, "HbrManager.fullSync", null, null);
      }

      /**
       * Every VM found gets the same fixed capabilities, whatever its host. In vSphere, these
       * values depend on the VM and its host.
       */
      public HbrManager.VmReplicationCapability[] queryReplicationCapabilities(ManagedObjectReference[] vm) {
         List<HbrManager.VmReplicationCapability> result = new ArrayList<>();
         for (ManagedObjectReference r : vm == null ? new ManagedObjectReference[0] : vm) {
            HbrManager.VmReplicationCapability c = new HbrManager.VmReplicationCapability();
            c.vm = r;
            if (inventory.find(r.getValue()) == null) {
               c.fault = notFoundFault("No object " + r);
            } else {
               c.supportedQuiesceMode = "application";
               c.compressionSupported = true;
               c.maxSupportedSourceDiskCapacity = 62L * 1024 * 1024 * 1024 * 1024;
               c.minRpo = 1L;
            }
            result.add(c);
         }
         return result.toArray(new HbrManager.VmReplicationCapability[0]);
      }

      public HbrManager.ReplicationVmInfo queryReplicationState(ManagedObjectReference vm) {
         ReplicationState s = state(vm);
         HbrManager.ReplicationVmInfo info = new HbrManager.ReplicationVmInfo();
         info.state = (s.paused ? HbrManager.ReplicationVmInfo.State.paused : HbrManager.ReplicationVmInfo.State.idle).name();
         info.imageId = s.imageId;
         return info;
      }
   }
}
