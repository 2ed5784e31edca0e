/*
 * Serves the service-instance calls of the HMS API. Every public call takes a Future and completes
 * it with a value, or, in getContent and getDescription, with a fault built from any exception.
 * getContent builds a fresh ServiceInstanceContent on each call. It draws on the local site
 * record, the local VC entity, a config property, the lookup service URI, and references to
 * managers registered on the AdapterServer by fixed names. getDescription builds the event
 * description table once and reuses it afterwards. buildAboutInfo is shared by the constructor,
 * which logs the build number, and by buildContent. The injected fields are set only after
 * construction, so the constructor must not depend on them.
 */
package com.vmware.hms;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.monitor.hbr.DatastoreInaccessibleEvent;
import com.vmware.hms.monitor.vm.HandledVmDiskAddEvent;
import com.vmware.hms.monitor.vm.HandledVmDiskRemoveEvent;
import com.vmware.hms.monitor.vm.HmsCertificateExpirationEvent;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationFailedEvent;
import com.vmware.hms.monitor.vm.VmMissingReplicationConfigurationEvent;
import com.vmware.hms.monitor.vm.VmReplicationConfigurationRemovedEvent;
import com.vmware.hms.net.RemoteSiteDownEvent;
import com.vmware.hms.net.RemoteSiteUpEvent;
import com.vmware.hms.net.TrustAdapter;
import com.vmware.hms.recovery.VmRecoveredEvent;
import com.vmware.hms.remote.FailedResolvingStoragePolicyEvent;
import com.vmware.hms.remote.HbrDisconnectedEvent;
import com.vmware.hms.remote.HbrReconnectedEvent;
import com.vmware.hms.remote.HmsServerImpl;
import com.vmware.hms.remote.HostConfiguredForHbrEvent;
import com.vmware.hms.remote.HostUnconfiguredForHbrEvent;
import com.vmware.hms.remote.hbr.HbrOutOfSyncEvent;
import com.vmware.hms.replication.ReplicationCleanedUpEvent;
import com.vmware.hms.replication.ReplicationConfiguredEvent;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.ReplicationUnconfiguredEvent;
import com.vmware.hms.replication.RpoRestoredEvent;
import com.vmware.hms.replication.RpoViolatedEvent;
import com.vmware.hms.response.filter.I18nResponseFilterHelper;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.adapters.ServiceInstanceBase;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.vim.binding.hms.AboutInfo;
import com.vmware.vim.binding.hms.AuthenticationMethod;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.HmsDescription;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.TypedElementDescription;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServiceInstanceImpl extends ServiceInstanceBase implements ServiceInstance {

   private static final Logger log = LoggerFactory.getLogger("hms");

   /**
    * Written by each currentTime call with the value handed to the caller; no other method here
    * reads it.
    */
   private Calendar lastCalendar = null;
   /**
    * Stays null until the first getDescription call, then holds the table that every later call
    * returns.
    */
   private volatile HmsDescription description = null;

   private final ReplicationMonitor replicationMonitor;
   private final I18nResponseFilterHelper i18nResponseFilterHelper;
   private final String solutionUsername;
   private final ConfigService configService;
   /**
    * When true, buildAboutInfo reports the newest HMS VMODL version as apiVersion in place of
    * App.API_VERSION.
    */
   private final boolean scaleOutMode;

   /**
    * Field-injected after the constructor runs, like the two fields below, so these can only be
    * used from the request methods such as buildContent, not from the constructor.
    */
   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private AdapterServer adapterServer;

   @Autowired
   private LookupServiceFactory lookupServiceFactory;

   /**
    * Taken from the bean named "localVcServerGuid". It is injected after construction, so the
    * AboutInfo built in the constructor carries null here; that is harmless because only its build
    * number is logged.
    */
   @Resource(name = "localVcServerGuid")
   private String localVcServerGuid;

   public ServiceInstanceImpl(ManagedObjectContext moContext,
                              ReplicationMonitor replicationMonitor,
                              I18nResponseFilterHelper i18nResponseFilterHelper,
                              ConfigService configService,
                              String solutionUsername,
                              boolean scaleOutMode)
   throws NotInitializedException {
      super(moContext);
      this.replicationMonitor = replicationMonitor;
      this.i18nResponseFilterHelper = i18nResponseFilterHelper;
      this.configService = configService;
      this.solutionUsername = solutionUsername;
      this.scaleOutMode = scaleOutMode;
      // Builds a full AboutInfo just to log its build string. It relies on _getRef() from the base
      // class already working at this point, because buildAboutInfo reads the server GUID from it.
      log.info("Starting ServiceInstance ver. " + buildAboutInfo().build);
   }

   @Override
   public void currentTime(Future<Calendar> future) {
      // A new Calendar in the JVM's default time zone and locale on every call, so two calls never
      // share an instance.
      lastCalendar = Calendar.getInstance();
      future.set(lastCalendar);
   }

   @Override
   public void ping(Future<Void> future) {
      // Completes with no value, so a caller can only learn that the service answered.
      future.set();
   }

   @Override
   public void getContent(Future<ServiceInstanceContent> f) {
      // Checked and runtime exceptions from buildContent, including NotInitializedException, are
      // logged and converted through FaultFactory.unpackFault, so the caller's future is always
      // completed one way or the other.
      try {
         ServiceInstanceContent content = buildContent();
         f.set(content);
      } catch (Exception e) {
         log.error("Failed to get ServiceInstanceContent", e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Override
   public void getDescription(Future<HmsDescription> f) {
      try {
         // Only the first call builds the table; later calls return the same HmsDescription object
         // without rebuilding it.
         if (description == null) {
            buildDescription();
         }
         f.set(description);
      } catch (Exception e) {
         log.error("Failed to get Description", e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Fills the cached description with one TypedElementDescription per event. Each entry pairs an
    * i18n event key with the managed object type the event is about, for example VirtualMachine or
    * Datastore. Keys for the first group are derived from event classes through
    * getEventVmsgEventKey; the later group uses fixed "hbr.primary." key strings. The array keeps
    * exactly the order of the add calls below. A ClassNotFoundException from the helper propagates
    * to getDescription, which reports it as a fault.
    */
   private void buildDescription()
   throws ClassNotFoundException {
      HmsDescription built = new HmsDescription();
      List<TypedElementDescription> eventInfoList = new ArrayList<TypedElementDescription>();

      // Each add pairs the key derived from the event class with the object type the event is tied
      // to; here the event concerns a single VirtualMachine.
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        ReplicationConfiguredEvent.class),
                  VirtualMachine.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        ReplicationUnconfiguredEvent.class),
                  VirtualMachine.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HostConfiguredForHbrEvent.class),
                  HostSystem.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HostUnconfiguredForHbrEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        VmMissingReplicationConfigurationEvent.class),
                  VirtualMachine.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        VmReplicationConfigurationRemovedEvent.class),
                  VirtualMachine.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        RpoViolatedEvent.class),
                  VirtualMachine.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        RpoRestoredEvent.class),
                  VirtualMachine.class));
      // Site and HBR connectivity events below are tied to Folder rather than to a VM, host or
      // datastore.
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        RemoteSiteDownEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        RemoteSiteUpEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HbrDisconnectedEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HbrReconnectedEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        ReplicationCleanedUpEvent.class),
                  Folder.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        VmRecoveredEvent.class),
                  VirtualMachine.class));
      // Datastore-scoped event; FailedResolvingStoragePolicyEvent further down uses the same
      // Datastore type.
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        DatastoreInaccessibleEvent.class),
                  Datastore.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HandledVmDiskAddEvent.class),
                  VirtualMachine.class));

      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HandledVmDiskRemoveEvent.class),
                  VirtualMachine.class));

      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        FailedResolvingStoragePolicyEvent.class),
                  Datastore.class));
      eventInfoList.add(
            i18nResponseFilterHelper.createEventInfo(
                  i18nResponseFilterHelper.getEventVmsgEventKey(
                        HbrOutOfSyncEvent.class),
                  Folder.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            i18nResponseFilterHelper.getEventVmsgEventKey(
                  VmConfigurationReplicationFailedEvent.class),
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            i18nResponseFilterHelper.getEventVmsgEventKey(
                  HmsCertificateExpirationEvent.class),
            VirtualMachine.class));
      // From here the keys are literal strings with no event class behind them, so a typo only
      // shows up as a wrong key in the table, not at compile time. A new entry of either kind must
      // be added before the toArray call below to be published.
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.SystemPausedReplication",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.InvalidVmReplicationConfigurationEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.DeltaStartedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.AppQuiescedDeltaCompletedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.FSQuiescedDeltaCompletedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.UnquiescedDeltaCompletedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.DeltaCompletedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.FailedToStartDeltaEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.SyncStartedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.SyncCompletedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.FailedToStartSyncEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.DeltaAbortedEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.NoConnectionToHbrServerEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.ConnectionRestoredToHbrServerEvent",
            VirtualMachine.class));
      eventInfoList.add(i18nResponseFilterHelper.createEventInfo(
            "hbr.primary.VmReplicationConfigurationChangedEvent",
            VirtualMachine.class));

      // toArray with a zero-length array returns a new array sized to the list, so description
      // holds exactly as many entries as were added.
      built.setEventInfo(eventInfoList.toArray(new TypedElementDescription[0]));
      description = built;
   }

   /**
    * Reads the local site and local VC entity through getServers() from the base class, then fills
    * the content field by field. Nothing is cached, so every getContent call sees the current site
    * name, trust method and other values. Any exception thrown along the way goes to getContent's
    * catch.
    */
   private ServiceInstanceContent buildContent()
   throws NotInitializedException {
      LocalSite localSite = getServers().getThisServer();
      LocalVcEntity vcEntity = getServers().getLocalVcTx();
      ServiceInstanceContent content = new ServiceInstanceContent();
      AboutInfo aboutInfo = buildAboutInfo();
      // Overrides the AboutInfo configuration URL with one derived from this site's address;
      // buildAboutInfo itself never sets it.
      aboutInfo.setConfigurationUrl(
            HmsServerImpl.getConfigurationUrl(
               localSite.getAddress()));
      content.setAbout(aboutInfo);
      content.setAuthenticationMethod(AuthenticationMethod.LoginByCredentials);
      // instanceUuid and siteUuid below are both taken from the same site UUID, so clients get
      // identical values in the two fields.
      content.setInstanceUuid(localSite.getSiteUuid().toString());
      content.setSiteName(localSite.getName());
      content.setVcSiteName(vcEntity.getSiteName());
      // The VC address comes from the "hms-localvc-address" config property, while the VC site
      // name and thumbprint come from the stored VC entity.
      content.setVcAddress(configService.getProperty("hms-localvc-address"));
      content.setVcCertThumbprint(vcEntity.getThumbprintAsString());
      content.setSiteUuid(localSite.getSiteUuid().toString());
      // Resolved through the lookup service factory on each call rather than stored in this
      // object.
      content.setLookupServiceUri(lookupServiceFactory.getLs().getLsUri());
      // Converts the site's trust method into the HMS API enum before publishing it.
      content.setTrustMethod(TrustAdapter.toHmsTrustMethod(localSite.getTrustMethod()));

      // Every manager reference follows the same three steps: look up the object registered under
      // a fixed name, take its reference, and convert it with toLocalHms before storing it. The
      // names must match the registration names exactly; to expose a new manager, repeat these
      // steps with its name and setter.
      ManagedObjectReference replicationManagerRef =
      adapterServer.lookupManagedObject(
            "replication-manager")._getRef();
      content.setReplicationManager(moRefFactory.toLocalHms(replicationManagerRef));

      ManagedObjectReference sessionManagerRef =
      adapterServer.lookupManagedObject(
            "session-manager")._getRef();
      content.setSessionManager(moRefFactory.toLocalHms(sessionManagerRef));

      ManagedObjectReference replicaManagerRef =
      adapterServer.lookupManagedObject(
            "replica-manager")._getRef();
      content.setReplicaManager(moRefFactory.toLocalHms(replicaManagerRef));

      ManagedObjectReference recoveryManagerRef =
      adapterServer.lookupManagedObject(
            "recovery-manager")._getRef();
      content.setRecoveryManager(moRefFactory.toLocalHms(recoveryManagerRef));

      ManagedObjectReference siteManagerRef =
      adapterServer.lookupManagedObject(
            "site-manager")._getRef();
      content.setSiteManager(moRefFactory.toLocalHms(siteManagerRef));

      ManagedObjectReference changeManagerRef =
      adapterServer.lookupManagedObject(
            "change-manager")._getRef();
      content.setChangeManager(moRefFactory.toLocalHms(changeManagerRef));

      ManagedObjectReference datastoreMapperRef =
      adapterServer.lookupManagedObject(
            "datastore-mapper")._getRef();
      content.setDatastoreMapper(moRefFactory.toLocalHms(datastoreMapperRef));

      ManagedObjectReference diagnosticsManagerRef =
      adapterServer.lookupManagedObject(
            "diagnostics-manager")._getRef();
      content.setDiagnosticsManager(moRefFactory.toLocalHms(diagnosticsManagerRef));

      ManagedObjectReference eventLogManagerRef =
         adapterServer.lookupManagedObject(
               "eventlog-manager")._getRef();
      content.setEventLogManager(moRefFactory.toLocalHms(eventLogManagerRef));

      ManagedObjectReference replicaMoveManagerRef =
         adapterServer.lookupManagedObject(
               "replica-move-manager")._getRef();
         content.setReplicaMoveManager(moRefFactory.toLocalHms(replicaMoveManagerRef));

      ManagedObjectReference statisticsManagerRef =
         adapterServer.lookupManagedObject(
               "statistics-manager")._getRef();
      content.setStatisticsManager(moRefFactory.toLocalHms(statisticsManagerRef));

      ManagedObjectReference taskManagerRef =
         adapterServer.lookupManagedObject(
               "task-manager")._getRef();
      content.setTaskManager(moRefFactory.toLocalHms(taskManagerRef));

      // The solution username is passed in by the constructor's caller and returned unchanged.
      content.setSolutionUsername(solutionUsername);
      return content;
   }

   /**
    * Builds a new AboutInfo on every call, mostly from App constants. fullName joins name, version
    * and build; for example, name "N", version "1.2" and build "345" give "N 1.2 build-345". The
    * instance UUID is the server GUID from this object's own reference, not the site UUID that
    * buildContent publishes.
    */
   private AboutInfo buildAboutInfo() {
      AboutInfo aboutInfo = new AboutInfo();

      String apiType = "HMS";
      String apiVersion = App.API_VERSION;
      String build = App.BUILD_NUMBER;
      String instanceUuid = this._getRef().getServerGuid();
      String name = App.NAME;
      String licenseProductName = App.NAME;
      String licenseProductVersion = App.VERSION;
      // Locale build and locale version are fixed strings, not read from the running environment.
      String localeBuild = "000";
      String localeVersion = "INTL";
      // The name of the operating system the JVM reports, not that of any managed host.
      String osType = System.getProperty("os.name");
      String productLineId = "HMS";
      String vendor = "VMware, Inc.";
      String version = App.VERSION;
      String fullName = name + " " + version + " build-" + build;

      // In scale-out mode report the newest supported VMODL version instead
      if (scaleOutMode) {
         VmodlVersionMap vmodlVersionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
         // Only apiVersion changes in scale-out mode; version, fullName and licenseProductVersion
         // still use App.VERSION.
         apiVersion = vmodlVersionMap.getVersion(versions.HMS_VERSION_NEWEST).getVersionId();
      }

      aboutInfo.setApiType(apiType);
      aboutInfo.setApiVersion(apiVersion);
      aboutInfo.setBuild(build);
      aboutInfo.setFullName(fullName);
      aboutInfo.setInstanceUuid(instanceUuid);
      aboutInfo.setLicenseProductName(licenseProductName);
      aboutInfo.setLicenseProductVersion(licenseProductVersion);
      aboutInfo.setLocaleBuild(localeBuild);
      aboutInfo.setLocaleVersion(localeVersion);
      aboutInfo.setName(name);
      aboutInfo.setOsType(osType);
      aboutInfo.setProductLineId(productLineId);
      aboutInfo.setVendor(vendor);
      aboutInfo.setVersion(version);
      // Null when called from the constructor, since the field is injected afterwards.
      aboutInfo.setVcServerGuid(localVcServerGuid);
      return aboutInfo;

   }

   /**
    * Delegates to getContent, so faults and logging behave the same for internal callers.
    */
   public void getContentInternal(Future<ServiceInstanceContent> f) {
      this.getContent(f);
   }

   /**
    * Delegates to getDescription, so internal callers share the same cached table.
    */
   public void getDescriptionInternal(Future<HmsDescription> f) {
      this.getDescription(f);
   }

   /**
    * Copies the received and processed update counts from the replication monitor into a new stats
    * object. The two counts come from two separate calls, made one after the other, and the future
    * is always completed with the result.
    */
   public void getGroupUpdateStats(Future<Group.UpdateStats> fStats) {
      Group.UpdateStats stats = new Group.UpdateStats();

      stats.updatesReceived = this.replicationMonitor.getUpdatesReceived();
      stats.updatesProcessed = this.replicationMonitor.getUpdatesProcessed();

      fStats.set(stats);
   }
}
