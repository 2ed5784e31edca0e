/*
 * Wires the service-facing managed objects, most of them built around the shared
 * ManagedObjectContext and the server UUID. Properties are injected into public fields that
 * several bean methods read: locale directories, session limits, trust store password and solution
 * user name. One SessionManagerInternal, built from the Locales bean, is wrapped by both the VLSI
 * and the SDRS session managers. Calls from one bean method to another inside this @Configuration
 * class go through Spring and return the existing singleton instead of building a new object.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.ChangeManagerImpl;
import com.vmware.hms.DatastoreMapperImpl;
import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.RecoveryManagerImpl;
import com.vmware.hms.ReplicaManagerImpl;
import com.vmware.hms.ReplicationManagerImpl;
import com.vmware.hms.ServiceInstanceImpl;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.diagnostics.DiagnosticsManagerImpl;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.VmPropertyMonitor;
import com.vmware.hms.response.filter.I18nResponseFilterHelper;
import com.vmware.hms.sdrs.ReplicaMoveManagerImpl;
import com.vmware.hms.sdrs.SdrsServiceInstanceImpl;
import com.vmware.hms.security.HmsThumbprintCache;
import com.vmware.hms.security.authentication.Locales;
import com.vmware.hms.security.authentication.SdrsSessionManagerImpl;
import com.vmware.hms.security.authentication.SessionManagerImpl;
import com.vmware.hms.security.authentication.SessionManagerInternal;
import com.vmware.hms.security.authentication.SessionManagerUtils;
import com.vmware.hms.statistics.StatisticsManagerImpl;
import com.vmware.hms.task.TaskManagerImpl;
import com.vmware.hms.updates.persistent.PersistentChangeJournal;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.binding.vim.fault.InvalidLocale;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class HmsMoConfiguration {

   @Value("${hms-solution-username}")
   public String hmsSolutionUsername;

   @Value("${locale-dir}")
   public String localeDir;

   @Value("${vimlocale-dir}")
   public String vimlocaleDir;

   @Value("${corelocale-dir}")
   public String corelocaleDir;

   @Value("${default-locale}")
   public String defaultLocale;

   @Value("${hms-server-uuid}")
   public String hmsServerUuid;

   @Value("${hms-session-timeout}")
   public int sessionTimeout;

   @Value("${hms-session-ttl-mins}")
   public int sessionTTLMins;

   @Value("${hms-session-count-warn-threshold}")
   public int sessionCountWarningThreshold;

   @Value("${hms-truststore-password}")
   public String hmsTruststorePassword;

   /**
    * The solution user name comes from the field, while the scale-out flag is injected for this
    * bean only.
    */
   @Bean
   public ServiceInstanceImpl serviceInstance(
         ManagedObjectContext moContext,
         ReplicationMonitor replicationMonitor,
         I18nResponseFilterHelper i18nResponseFilterHelper,
         ConfigService hmsConfigService,
         @Value("${scale-out-mode}") boolean scaleOutMode) {
      return new ServiceInstanceImpl(
            moContext,
            replicationMonitor,
            i18nResponseFilterHelper,
            hmsConfigService,
            hmsSolutionUsername,
            scaleOutMode
      );
   }

   @Bean
   @DependsOn("org.springframework.context.config.internalBeanConfigurerAspect")
   public ReplicationManagerImpl replicationManager(
         ManagedObjectContext moContext,
         ReplicationMonitor replicationMonitor,
         VmPropertyMonitor vmPropertyMonitor,
         SiteManagerImpl siteManager,
         LocksManager lockManager,
         ServerRegistryHms serverRegistry,
         ExecutorService threadPool) {
      return new ReplicationManagerImpl(
            moContext,
            replicationMonitor,
            vmPropertyMonitor,
            siteManager,
            lockManager,
            serverRegistry,
            threadPool);
   }

   @Bean
   public ReplicaManagerImpl replicaManager(
         ManagedObjectContext moContext) {
      return new ReplicaManagerImpl(moContext);
   }

   @Bean
   public RecoveryManagerImpl recoveryManager(
         ManagedObjectContext moContext) {
      return new RecoveryManagerImpl(moContext);
   }

   @Bean
   public Locales locales() throws InvalidLocale {
      // An InvalidLocale thrown by this constructor fails the bean and, with it, context startup.
      return new Locales(
            localeDir,
            vimlocaleDir,
            corelocaleDir,
            defaultLocale
      );
   }

   @Bean
   public SessionManagerUtils.Sessions hmsSessionManagerUtilsSessions() {
      return new SessionManagerUtils.Sessions();
   }

   @Bean
   public SessionManagerInternal hmsSessionManager(ExecutorService threadPool) throws InvalidLocale {
      // locales() returns the singleton Locales bean, so every session manager shares the same
      // locale set.
      SessionManagerInternal result = new SessionManagerInternal(hmsServerUuid, threadPool, locales());
      // Timeout, TTL and warning threshold are applied through setters after construction,
      // directly from the injected fields.
      result.setSessionTimeout(sessionTimeout);
      result.setSessionTTLMins(sessionTTLMins);
      result.setSessionCountWarningThreshold(sessionCountWarningThreshold);
      return result;
   }

   @Bean
   public SessionManagerImpl hmsSessionManagerVlsi(ExecutorService threadPool) throws InvalidLocale {
      // hmsSessionManager returns the singleton SessionManagerInternal, so this wrapper and
      // sdrsSessionManager share one session store; the pool passed here is used only if that bean
      // does not exist yet.
      return new SessionManagerImpl(hmsSessionManager(threadPool));
   }

   /**
    * DependsOn makes serverRegistry start first. supportFolder below is also a String bean, so the
    * String parameter hmsThumbprint cannot be resolved by type alone, and Spring matches it to a
    * bean of that name; renaming the parameter changes which bean is injected.
    */
   @Bean
   @DependsOn("serverRegistry")
   public SiteManagerImpl siteManager(
         ManagedObjectContext moContext,
         String hmsThumbprint,
         HmsThumbprintCache hmsThumbprintCache,
         LocksManager lockManager,
         ConfigService hmsConfigService,
         HbrSynchronizer hbrSynchronizer,
         HttpConfigurationFactory sslHelperFactory,
         KeyStore hmsTrustStore) {
      SiteManagerImpl result = new SiteManagerImpl(
            moContext,
            hmsThumbprint,
            hmsThumbprintCache,
            lockManager,
            hmsTruststorePassword,
            hmsConfigService,
            hbrSynchronizer,
            sslHelperFactory,
            hmsServerUuid
      );
      // The trust store goes in through a setter after construction, while its password was
      // already passed to the constructor.
      result.setTrustStore(hmsTrustStore);
      return result;
   }

   @Bean
   public ChangeManagerImpl changeManager(
         ManagedObjectContext moContext,
         PersistentChangeJournal changeJournal) {
      return new ChangeManagerImpl(
            moContext,
            changeJournal
      );
   }

   @Bean
   public DatastoreMapperImpl datastoreMapper() {
      return new DatastoreMapperImpl();
   }

   @Bean
   public String supportFolder() {
      return "support";
   }

   @Bean
   public DiagnosticsManagerImpl diagnosticsManager(ServerRegistryHms serverRegistry) {
      // supportFolder() returns the singleton String bean "support".
      return new DiagnosticsManagerImpl(
            3 /* MaxFiles */,
            supportFolder(),
            hmsServerUuid,
            serverRegistry);
   }

   @Bean
   public StatisticsManagerImpl statisticsManager() {
      return new StatisticsManagerImpl(hmsServerUuid);
   }

   @Bean
   public SdrsServiceInstanceImpl sdrsServiceInstance(ManagedObjectContext moContext) {
      return new SdrsServiceInstanceImpl(moContext);
   }

   @Bean
   public SdrsSessionManagerImpl sdrsSessionManager(ExecutorService threadPool) throws InvalidLocale {
      // This wraps the same SessionManagerInternal instance as hmsSessionManagerVlsi.
      return new SdrsSessionManagerImpl(hmsSessionManager(threadPool));
   }

   @Bean
   public ReplicaMoveManagerImpl replicaMoveManager() {
      return new ReplicaMoveManagerImpl(hmsServerUuid);
   }

   @Bean
   public TaskManagerImpl taskManager() {
      return new TaskManagerImpl(hmsServerUuid);
   }

}
