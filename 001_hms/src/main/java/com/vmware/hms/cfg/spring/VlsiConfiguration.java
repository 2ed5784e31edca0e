/*
 * Configures the Spring beans behind the HMS HTTPS server. An HTTPS endpoint, a Tomcat-backed
 * server, a web thread pool and one service per URL path are set up here. Remote VMOMI calls pass
 * through a fixed chain of steps: correlation, dispatch, validation, invocation, then filtering
 * and completion. In-process and MOB calls use a local client, which joins that chain at the
 * shared validation step. The adapter server holds the managed objects, activation validators and
 * response filter. Authorization draws on a layered privilege supplier. Many beans are obtained by
 * calling other @Bean methods, so the configuration relies on Spring proxying to share single
 * instances.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.ChangeManagerImpl;
import com.vmware.hms.DatastoreMapperImpl;
import com.vmware.hms.RecoveryManagerImpl;
import com.vmware.hms.ReplicaManagerImpl;
import com.vmware.hms.ReplicationManagerImpl;
import com.vmware.hms.ServiceInstanceImpl;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.diagnostics.DiagnosticsManagerImpl;
import com.vmware.hms.diagnostics.SupportBundleDownloadServlet;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.VmPropertyMonitor;
import com.vmware.hms.response.filter.I18nActivationResponseFilter;
import com.vmware.hms.response.filter.I18nResponseFilterHelper;
import com.vmware.hms.response.filter.I18nResponseReflectionMap;
import com.vmware.hms.sdrs.ReplicaMoveManagerImpl;
import com.vmware.hms.sdrs.SdrsServiceInstanceImpl;
import com.vmware.hms.security.SslHelperFactory;
import com.vmware.hms.security.authentication.Locales;
import com.vmware.hms.security.authentication.SdrsSessionManagerImpl;
import com.vmware.hms.security.authentication.SessionManagerImpl;
import com.vmware.hms.security.authentication.SessionManagerInternal;
import com.vmware.hms.security.authorization.HmsPermissionsTargetValidator;
import com.vmware.hms.security.authorization.RemoteGroupSpecHandler;
import com.vmware.hms.security.authorization.TimeEnabledPrivilegeSupplier;
import com.vmware.hms.server.BodyHandlerFactory;
import com.vmware.hms.server.CheckExistanceValidator;
import com.vmware.hms.server.EnhanceDiagnosticContextValidator;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.server.HmsAdapterServer;
import com.vmware.hms.server.HmsMobAuthenticator;
import com.vmware.hms.server.HmsPageNotFoundServlet;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.server.VersionFinder;
import com.vmware.hms.statistics.StatisticsManagerImpl;
import com.vmware.hms.task.TaskManagerImpl;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.versions.VersionsDownloadServlet;
import com.vmware.hms.vib.VLcmComponentDownloadServlet;
import com.vmware.hms.vib.VibDownloadServlet;
import com.vmware.hms.vlsi.SynchronousServlet;
import com.vmware.hms.vlsi.step.CompletionStep;
import com.vmware.hms.vlsi.step.CorrelationStep;
import com.vmware.hms.vlsi.step.DispatcherStep;
import com.vmware.hms.vlsi.step.InvocationStep;
import com.vmware.hms.vlsi.step.UnblockResponseStep;
import com.vmware.hms.vlsi.step.ValidationStartStep;
import com.vmware.hms.vmomifacade.EventLogManagerImpl;
import com.vmware.jvsl.security.authorization.CachedPrivilegeSupplier;
import com.vmware.jvsl.security.authorization.CustomPrivilegeValidator;
import com.vmware.jvsl.security.authorization.JvslActivationValidator;
import com.vmware.jvsl.security.authorization.PrivilegeHandler;
import com.vmware.jvsl.security.authorization.SessionAuthorizer;
import com.vmware.jvsl.security.authorization.VcPrivilegeSupplier;
import com.vmware.jvsl.sessions.net.SessionActivationValidator;
import com.vmware.jvsl.sessions.net.ThumbprintCache;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.vim.binding.hmsdrs.version.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.ActivationResponseFilter;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.FilterImpl;
import com.vmware.vim.vmomi.server.http.impl.HttpsEndpoint;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;
import com.vmware.vim.vmomi.server.http.impl.TcServer;
import com.vmware.vim.vmomi.server.impl.Correlator;
import com.vmware.vim.vmomi.server.impl.DispatcherImpl;
import com.vmware.vim.vmomi.server.impl.FilterStartStep;
import com.vmware.vim.vmomi.server.impl.LocalClientImpl;
import com.vmware.vim.vmomi.server.impl.LocalCompletionStep;
import com.vmware.vim.vmomi.server.mob.impl.AsyncCompleteResponder;
import com.vmware.vim.vmomi.server.mob.impl.AsyncMob30Servlet;
import com.vmware.vim.vmomi.server.mob.impl.MobProcessingStep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.filters.HttpHeaderSecurityFilter;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@Configuration
public class VlsiConfiguration {

   /**
    * Builds the single TLS listener from five properties. None of the placeholders has a default.
    * The enabled-protocols value is handed to the factory as one unsplit string, unlike the cipher
    * lists in httpServer, which are split into arrays first.
    */
   @Bean
   public HttpsEndpoint httpServerEndpoint(
                        SslHelperFactory sslHelperFactory,
                        @Value("${hms-port}") int hmsPort,
                        @Value("${hms-vlsi-server-endpoint-maxidletime}") int hmsVlsiServerEndpointMaxidletime,
                        @Value("${hms-vlsi-server-endpoint-numacceptors}") int hmsVlsiServerEndpointNumacceptors,
                        @Value("${hms-vlsi-server-endpoint-acceptqueuesize}") int hmsVlsiServerEndpointAcceptqueuesize,
                        @Value("${hms-ssl-enabled-protocols}") String hmsSslEnabledProtocols) {
      return sslHelperFactory.createHttpsEndpoint(hmsPort,
                                                  hmsVlsiServerEndpointMaxidletime,
                                                  hmsVlsiServerEndpointNumacceptors,
                                                  hmsVlsiServerEndpointAcceptqueuesize,
                                                  hmsSslEnabledProtocols);
   }

   /**
    * The VMOMI servlet hands every request to correlationStep, the head of the remote chain wired
    * in the step beans below.
    */
   @Bean
   public SynchronousServlet vmomiListener(CorrelationStep correlationStep) {
      return new SynchronousServlet(correlationStep);
   }

   /**
    * Spring calls init() once after construction here, as it does for every servlet bean declared
    * with initMethod. The servlet itself delegates request handling to mobProcessingStep.
    */
   @Bean(initMethod="init")
   public AsyncMob30Servlet mobListener(MobProcessingStep mobProcessingStep) {
      return new AsyncMob30Servlet(mobProcessingStep);
   }

   /**
    * supportFolder is a String bean, and other String beans exist in this context, so it is
    * resolved by this parameter name. The servlet receives the shared diagnostics manager, server
    * registry and internal session manager.
    */
   @Bean(initMethod = "init")
   public SupportBundleDownloadServlet supportBundleDownloadListener(
                                        DiagnosticsManagerImpl diagnosticsManager,
                                        ServerRegistryHms serverRegistry,
                                        SessionManagerInternal sessionManager,
                                        String supportFolder) {
      return new SupportBundleDownloadServlet(diagnosticsManager,
                                              serverRegistry,
                                              sessionManager,
                                              supportFolder);
   }

   /**
    * Both VIB directories and the scale-out flag come straight from properties.
    * vlcmComponentDownloadServlet reads the same hbr-vib-dir property.
    */
   @Bean(initMethod = "init")
   public VibDownloadServlet vibDownloadListener(
                                        @Value("${hms-vib-dir}") String hmsVibDir,
                                        @Value("${hbr-vib-dir}") String hbrVibDir,
                                        @Value("${scale-out-mode}") boolean scaleOutMode) {
      return new VibDownloadServlet(hmsVibDir,
                                    hbrVibDir,
                                    scaleOutMode);
   }

   /**
    * When the container creates this bean, it injects hbr-vib-dir. The later explicit call with
    * null in vlcmComponentDownloadService goes through the configuration proxy, which resolves to
    * this same singleton instead of building a second servlet.
    */
   @Bean(initMethod = "init")
   public VLcmComponentDownloadServlet vlcmComponentDownloadServlet(
                                        @Value("${hbr-vib-dir}") String hbrVibDir) {
      return new VLcmComponentDownloadServlet(hbrVibDir);
   }

   @Bean(initMethod = "init")
   public VersionsDownloadServlet versionsDownloadListener() {
      return new VersionsDownloadServlet();
   }

   @Bean(initMethod = "init")
   public HmsPageNotFoundServlet errorListener() {
      return new HmsPageNotFoundServlet();
   }

   /**
    * Registers the VMOMI servlet at the root path. The other services claim narrower paths, so
    * under Tomcat's servlet mapping the root entry handles only requests that none of them match.
    */
   @Bean
   public ServiceImpl vmomiService(SynchronousServlet vmomiListener) {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/");
      result.setServlet(vmomiListener);
      return result;
   }

   /**
    * errorListener() is called directly rather than injected. Through the proxy it yields the
    * single HmsPageNotFoundServlet bean, already initialised. Because this exact path is claimed
    * here, it is answered by that servlet and not by the root VMOMI service.
    */
   @Bean
   public ServiceImpl errorService() {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/sdk/vimService");
      result.setServlet(errorListener());
      return result;
   }

   @Bean
   public ServiceImpl mobService(AsyncMob30Servlet mobListener) {
      ServiceImpl result = new ServiceImpl();
      // This path must stay equal to the "/mob" prefix passed to MobProcessingStep in
      // mobProcessingStep.
      result.setPath("/mob");
      result.setServlet(mobListener);
      return result;
   }

   @Bean
   public ServiceImpl supportBundleDownloadService(SupportBundleDownloadServlet supportBundleDownloadListener) {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/support/download");
      result.setServlet(supportBundleDownloadListener);
      return result;
   }

   @Bean
   public ServiceImpl vibDownloadService(VibDownloadServlet vibDownloadListener) {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/vib/*");
      result.setServlet(vibDownloadListener);
      return result;
   }

   @Bean
   public ServiceImpl vlcmComponentDownloadService() {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/vlcm/*");
      // Pass null for hbrVibDir because null value is not  used.
      result.setServlet(vlcmComponentDownloadServlet(null));
      return result;
   }

   @Bean
   public ServiceImpl versionsDownloadService(
                                        @Value("${scale-out-mode}") boolean scaleOutMode) {
      ServiceImpl result = new ServiceImpl();
      result.setPath("/versions/*");
      // versionsDownloadListener() resolves through the proxy to the initialised singleton, not a
      // fresh servlet.
      result.setServlet(versionsDownloadListener());
      return result;
   }

   /**
    * Assembles the server: one HTTPS endpoint, seven services, the web thread pool, a cipher list
    * chosen by FIPS mode, an HSTS filter over all paths, and a host error-report valve. Four
    * services arrive by name-matched injection. The other three come from direct proxied calls,
    * which is why they are not parameters here. Either way, each is the same singleton bean.
    */
   @Bean
   public TcServer httpServer(
           HttpsEndpoint httpServerEndpoint,
           ServiceImpl vmomiService,
           ServiceImpl mobService,
           ServiceImpl supportBundleDownloadService,
           ServiceImpl vibDownloadService,
           StandardThreadExecutor webPool,
           @Value("#{'${bc-fips-ssl-ciphers}'.replaceAll('\\s+', '').split(',')}") String[] bcFipsSslCiphers,
           @Value("#{'${ssl-ciphers}'.replaceAll('\\s+', '').split(',')}") String[] sslCiphers,
           @Value("${scale-out-mode}") boolean scaleOutMode) {
      TcServer result = new TcServer();
      result.setEndpoints(new Endpoint[] { httpServerEndpoint });
      result.setServices(new Service[] {vmomiService,
                                        mobService,
                                        errorService(),
                                        supportBundleDownloadService,
                                        vibDownloadService,
                                        versionsDownloadService(scaleOutMode),
                                        vlcmComponentDownloadService()});
      result.setThreadPool(webPool);
      // The cipher list is chosen once, when this bean is created. If DefaultConfiguration reports
      // FIPS mode, the bc-fips-ssl-ciphers list is used; otherwise ssl-ciphers is used. The other
      // list is never applied to this server.
      String[] enabledSSLCiphers = DefaultConfiguration.getInstance().isFipsMode() ? bcFipsSslCiphers : sslCiphers;
      result.setEnabledSSLCiphers(enabledSSLCiphers);

      // Tomcat's HttpHeaderSecurityFilter adds a Strict-Transport-Security header with max-age
      // HSTS_MAX_AGE (63,072,000 seconds), preload and includeSubDomains.
      final HttpHeaderSecurityFilter securityFilter = new HttpHeaderSecurityFilter();
      securityFilter.setHstsEnabled(true);
      securityFilter.setHstsMaxAgeSeconds(HSTS_MAX_AGE);
      securityFilter.setHstsPreload(true);
      securityFilter.setHstsIncludeSubDomains(true);

      final Filter filter = new FilterImpl();
      filter.setPath("/*");
      filter.setInitParameters(new HashMap<>());
      filter.setFilter(securityFilter);
      
      result.setFilters(new Filter[]{ filter });
      
      // The configurator receives the generic server, so it casts back to TcServer to reach the
      // embedded Tomcat and its StandardHost. The valve is named by a string, so that string must
      // keep matching the fully qualified class name if the class is renamed or moved.
      result.setServerConfigurator(srv -> {
         Tomcat tomcat=((TcServer)srv).getServer();
         StandardHost host=(StandardHost)tomcat.getHost();
         host.setErrorReportValveClass("com.vmware.hms.cfg.spring.HideServerInfoValue");
      });

      return result;
   }

   /**
    * Tomcat executor handed to httpServer as its thread pool. maxThreads caps the number of
    * request threads, and minSpareThreads keeps that many threads alive when idle. Tomcat names
    * the threads with the prefix plus a counter, for example tcweb-1.
    */
   @Bean
   public StandardThreadExecutor webPool(
                                 @Value("${hms-web-threadpool-max}") int hmsWebThreadpoolMax,
                                 @Value("${hms-web-threadpool-min}") int hmsWebThreadpoolMin) {
      StandardThreadExecutor result = new StandardThreadExecutor();
      result.setMaxThreads(hmsWebThreadpoolMax);
      result.setMinSpareThreads(hmsWebThreadpoolMin);
      result.setName("webPool");
      result.setNamePrefix("tcweb-");
      return result;
   }

   /**
    * MOB requests run on the shared threadPool and are executed through localClient.
    * vimSessionManager(), hmsVmodlContext() and mobResponder() are proxied calls, so the step gets
    * the same singletons used elsewhere. The VMODL version is the newest HMS version resolved once
    * by mobHmsVersion. The last argument must match the path of mobService.
    */
   @Bean
   public MobProcessingStep mobProcessingStep(
             ExecutorService threadPool,
             HmsAdapterServer adapterServer,
             LocalClientImpl localClient,
             HmsMobAuthenticator mobAuthenticator,
             VersionFinder.Result mobHmsVersion,
             ServiceInstanceImpl serviceInstance) {
      return new MobProcessingStep(threadPool,
                                   adapterServer,
                                   localClient,
                                   vimSessionManager(),
                                   mobAuthenticator,
                                   mobHmsVersion.getVmodlVersion(),
                                   hmsVmodlContext(),
                                   serviceInstance,
                                   mobResponder(),
                                   "/mob");
   }

   @Bean
   public HmsMobAuthenticator mobAuthenticator(LocalClientImpl localClient) {
      return new HmsMobAuthenticator(localClient);
   }

   @Bean
   public AsyncCompleteResponder mobResponder() {
      return new AsyncCompleteResponder();
   }

   /**
    * The in-process client is wired to the shared validationStartStep and to localFilterStartStep,
    * not to correlationStep. It and localCompletionStep both receive localCorrelator(). Through
    * the proxy, that call yields one shared Correlator instance, and constructing a separate
    * Correlator in either place would split that state.
    */
   @Bean
   public LocalClientImpl localClient(
                             HmsAdapterServer adapterServer,
                             ValidationStartStep validationStartStep,
                             FilterStartStep localFilterStartStep) {
      return new LocalClientImpl(adapterServer,
                                 localCorrelator(),
                                 validationStartStep,
                                 localFilterStartStep);
   }

   /**
    * This is the vmomi FilterStartStep, imported by simple name. The HMS class of the same simple
    * name is always written fully qualified. This step runs on threadPool and passes on to
    * localCompletionStep, which ends the local path.
    */
   @Bean
   public FilterStartStep localFilterStartStep(LocalCompletionStep localCompletionStep,
                                               ExecutorService threadPool,
                                               HmsAdapterServer adapterServer) {
      FilterStartStep result = new FilterStartStep();
      result.setNextStep(localCompletionStep);
      result.setExecutor(threadPool);
      result.setAdapterServer(adapterServer);
      return result;
   }

   @Bean
   public LocalCompletionStep localCompletionStep(ExecutorService threadPool) {
      LocalCompletionStep result = new LocalCompletionStep();
      result.setExecutor(threadPool);
      result.setCorrelator(localCorrelator());
      return result;
   }

   /**
    * Stateful, and shared by localClient and localCompletionStep. It must remain a singleton bean
    * reached only through this method.
    */
   @Bean
   public Correlator localCorrelator() {
      return new Correlator();
   }

   /**
    * The setters here and below fix the remote chain order: correlationStep, then dispatcherStep,
    * then validationStartStep, then invocationStep. dispatcherStep's completion side runs
    * filterStartStep, then completionStep, then continuerStep. Reordering the steps means changing
    * these setter calls; the order of the bean methods in this class does not matter.
    */
   @Bean
   public CorrelationStep correlationStep(DispatcherStep dispatcherStep) {
      CorrelationStep result = new CorrelationStep();
      result.setNextStep(dispatcherStep);
      return result;
   }

   /**
    * The filterStartStep parameter is the HMS step from com.vmware.hms.vlsi.step. It becomes the
    * completion branch, while validationStartStep is the forward branch.
    */
   @Bean
   public DispatcherStep dispatcherStep(ValidationStartStep validationStartStep,
                                        com.vmware.hms.vlsi.step.FilterStartStep filterStartStep,
                                        DispatcherImpl dispatcher) {
      DispatcherStep result = new DispatcherStep();
      result.setNextStep(validationStartStep);
      result.setCompletionStep(filterStartStep);
      result.setDispatcher(dispatcher);
      return result;
   }

   @Bean
   public com.vmware.hms.vlsi.step.FilterStartStep filterStartStep(CompletionStep completionStep,
                                                                   HmsAdapterServer adapterServer) {
      com.vmware.hms.vlsi.step.FilterStartStep result = new com.vmware.hms.vlsi.step.FilterStartStep();
      result.setNextStep(completionStep);
      result.setAdapterServer(adapterServer);
      return result;
   }

   /**
    * One bean serves both the remote chain, after dispatcherStep, and localClient. Changing its
    * next step or adapter server therefore affects both paths.
    */
   @Bean
   public ValidationStartStep validationStartStep(InvocationStep invocationStep,
                                                  HmsAdapterServer adapterServer) {
      ValidationStartStep result = new ValidationStartStep();
      result.setNextStep(invocationStep);
      result.setAdapterServer(adapterServer);
      return result;
   }

   /**
    * Receives the HMS SessionManagerImpl, injected as hmsSessionManagerVlsi. That is a different
    * object from the vmomi session manager returned by vimSessionManager().
    */
   @Bean
   public InvocationStep invocationStep(LoggerOpIdConfigurator loggerOpIdConfigurator,
                                        SessionManagerImpl hmsSessionManagerVlsi) {
      return new InvocationStep(loggerOpIdConfigurator, hmsSessionManagerVlsi);
   }

   /**
    * Last HMS step before continuerStep. Both continuerStep() and hmsVmodlContext() are proxied
    * calls, so the shared singletons are set here.
    */
   @Bean
   public CompletionStep completionStep(HmsAdapterServer adapterServer) {
      CompletionStep result = new CompletionStep();
      result.setNextStep(continuerStep());
      result.setAdapterServer(adapterServer);
      result.setVmodlContext(hmsVmodlContext());
      return result;
   }

   @Bean
   public UnblockResponseStep continuerStep() {
      return new UnblockResponseStep();
   }

   /**
    * Builds one VmodlContext over seven binding packages. It is shared by CompletionStep,
    * MobProcessingStep, VersionFinder, BodyHandlerFactory and newestHmsSdrsVmodlVersionNamespace.
    */
   @Bean
   public VmodlContext hmsVmodlContext() {
      return VmodlContext.initContext(
                                     new String[] {
                                                   "com.vmware.vim.binding.vim",
                                                   "com.vmware.vim.binding.hms",
                                                   "com.vmware.vim.binding.hmsdrs",
                                                   "com.vmware.vim.binding.hbr",
                                                   "com.vmware.vim.binding.lookup",
                                                   "com.vmware.vim.binding.sso",
                                                   "com.vmware.vim.binding.pbm"
                                               } );
   }

   /**
    * A String bean derived from the shared context. It takes the HMSDRS newest version from the
    * context's version map and returns that version's namespace. Other String beans exist, so
    * consumers must receive it by this bean name.
    */
   @Bean
   public String newestHmsSdrsVmodlVersionNamespace() {
      return hmsVmodlContext().getVmodlVersionMap()
         .getVersion(versions.HMSDRS_VERSION_NEWEST)
         .getNamespace();
   }

   /**
    * The vmomi session manager used by the dispatcher and the MOB step. It is separate from the
    * HMS session manager beans injected elsewhere as hmsSessionManagerVlsi.
    */
   @Bean
   public com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl vimSessionManager() {
      return new com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl();
   }

   @Bean
   @DependsOn(value={"hmsVmodlContext", "vimSessionManager"})
   public DispatcherImpl dispatcher(BodyHandlerFactory bodyHandlerFactory) {
      DispatcherImpl result = new DispatcherImpl(vimSessionManager());
      result.setNamespaceHandlers(bodyHandlerFactory.getNamespaceHandlers());
      result.setDefaultVersionUriHandlers(bodyHandlerFactory.getDefaultVersionUriHandlers());
      result.setVersionUriHandlers(bodyHandlerFactory.getVersionUriHandlers());
      return result;
   }

   /**
    * Creates the adapter from hmsManagedObjectFactory and registers fifteen managed objects with
    * it. These are the HMS and SDRS service instances and session managers plus the replication,
    * recovery, site, diagnostics, statistics and task managers.
    */
   @Bean
   public HmsAdapterServer adapterServer(
                                    ManagedObjectFactory hmsManagedObjectFactory,
                                    ServiceInstanceImpl serviceInstance,
                                    SessionManagerImpl hmsSessionManagerVlsi,
                                    ReplicationManagerImpl replicationManager,
                                    ReplicaManagerImpl replicaManager,
                                    RecoveryManagerImpl recoveryManager,
                                    SiteManagerImpl siteManager,
                                    ChangeManagerImpl changeManager,
                                    DatastoreMapperImpl datastoreMapper,
                                    DiagnosticsManagerImpl diagnosticsManager,
                                    EventLogManagerImpl eventLogManager,
                                    ReplicaMoveManagerImpl replicaMoveManager,
                                    StatisticsManagerImpl statisticsManager,
                                    TaskManagerImpl taskManager,
                                    SdrsServiceInstanceImpl sdrsServiceInstance,
                                    SdrsSessionManagerImpl sdrsSessionManager,
                                    JvslActivationValidator hmsActivationValidator,
                                    CustomPrivilegeValidator customPrivilegeValidator,
                                    SessionActivationValidator sessionActivationValidator,
                                    I18nActivationResponseFilter i18nActivationResponseFilter) {
      HmsAdapterServer result = new HmsAdapterServer(hmsManagedObjectFactory);
      result.setManagedObjects(Arrays.asList(new ManagedObject[] { serviceInstance,
                                                                   hmsSessionManagerVlsi,
                                                                   replicationManager,
                                                                   replicaManager,
                                                                   recoveryManager,
                                                                   siteManager,
                                                                   changeManager,
                                                                   datastoreMapper,
                                                                   diagnosticsManager,
                                                                   eventLogManager,
                                                                   replicaMoveManager,
                                                                   statisticsManager,
                                                                   taskManager,
                                                                   sdrsServiceInstance,
                                                                   sdrsSessionManager }));
      // Validators are passed in this order, which Arrays.asList preserves. The diagnostic-context
      // and existence validators come first, through direct proxied calls. They are followed by
      // the JVSL activation, custom privilege and session validators.
      result.setActivationValidators(Arrays.asList(new ActivationValidator[] { enhanceDiagnosticContextValidator(),
                                                                               checkExistanceValidator(),
                                                                               hmsActivationValidator,
                                                                               customPrivilegeValidator,
                                                                               sessionActivationValidator}));
      // The only response filter is the i18n filter built in i18nActivationResponseFilter.
      result.setActivationResponseFilters(Arrays.asList(new ActivationResponseFilter[] {
                                                            i18nActivationResponseFilter
                                                        }));
      return result;
   }

   /**
    * Receives the same hmsAuthorizer singleton that hmsActivationValidator uses.
    */
   @Bean
   public RemoteGroupSpecHandler remoteGroupSpecHandler(SessionAuthorizer hmsAuthorizer) {
      return new RemoteGroupSpecHandler(hmsAuthorizer);
   }

   @Bean
   public EnhanceDiagnosticContextValidator enhanceDiagnosticContextValidator() {
      return new EnhanceDiagnosticContextValidator();
   }

   @Bean
   public CustomPrivilegeValidator customPrivilegeValidator(RemoteGroupSpecHandler remoteGroupSpecHandler) {
      // A HashSet does not keep insertion order. With the single remoteGroupSpecHandler entry,
      // order does not matter yet.
      Set<PrivilegeHandler> privilegeHandlers = new HashSet<>();
      privilegeHandlers.add(remoteGroupSpecHandler);
      return new CustomPrivilegeValidator(privilegeHandlers);
   }

   @Bean
   public CheckExistanceValidator checkExistanceValidator() {
      return new CheckExistanceValidator();
   }

   @Bean
   public JvslActivationValidator hmsActivationValidator(SessionAuthorizer hmsAuthorizer,
                                                         SessionManagerImpl hmsSessionManagerVlsi) {
      return new JvslActivationValidator(hmsAuthorizer, hmsSessionManagerVlsi);
   }

   @Bean
   public SessionActivationValidator sessionActivationValidator(SessionManagerImpl hmsSessionManagerVlsi) {
      return new SessionActivationValidator(hmsSessionManagerVlsi);
   }

   @Bean
   public I18nResponseFilterHelper i18nResponseFilterHelper(@Value("${hms-extension-key}") String hmsExtensionKey) {
      // The extension key comes from the hms-extension-key property, with no default.
      return new I18nResponseFilterHelper(hmsExtensionKey);
   }

   @Bean
   public I18nResponseReflectionMap i18nResponseReflectionMap() {
      // Three of the seven packages known to hmsVmodlContext: hms, vim and hmsdrs.
      return new I18nResponseReflectionMap(
            "com.vmware.vim.binding.hms",
            "com.vmware.vim.binding.vim",
            "com.vmware.vim.binding.hmsdrs");
   }

   @Bean
   public I18nActivationResponseFilter i18nActivationResponseFilter(
                            I18nResponseFilterHelper i18nResponseFilterHelper,
                            Locales locales,
                            SessionManagerImpl hmsSessionManagerVlsi) {
      return new I18nActivationResponseFilter(i18nResponseFilterHelper,
                                              i18nResponseReflectionMap(),
                                              locales,
                                              hmsSessionManagerVlsi);
   }

   /**
    * Innermost privilege source, built over the server registry. cachedPrivilegeSupplier wraps it,
    * and timeEnabledPrivilegeSupplier wraps that in turn.
    */
   @Bean
   public VcPrivilegeSupplier vcPrivilegeSupplier(ServerRegistryHms serverRegistry) {
      return new VcPrivilegeSupplier(serverRegistry);
   }

   @Bean
   public CachedPrivilegeSupplier cachedPrivilegeSupplier(VcPrivilegeSupplier vcPrivilegeSupplier) {
      return new CachedPrivilegeSupplier(vcPrivilegeSupplier);
   }

   /**
    * Outermost supplier layer. It gets the scheduled thread pool plus the cached supplier, and it
    * is the only layer handed to hmsAuthorizer.
    */
   @Bean
   public TimeEnabledPrivilegeSupplier timeEnabledPrivilegeSupplier(ScheduledExecutorService scheduledThreadPool,
                                              CachedPrivilegeSupplier cachedPrivilegeSupplier) {
      return new TimeEnabledPrivilegeSupplier(scheduledThreadPool, cachedPrivilegeSupplier);
   }

   @Bean
   public HmsPermissionsTargetValidator hmsPermissionsTargetValidator() {
      return new HmsPermissionsTargetValidator();
   }

   /**
    * Combines the time-enabled supplier, the granted-method set, the permissions target validator
    * and the HMS session manager. hmsPermissionsTargetValidator() is a proxied call, so the
    * singleton bean is passed.
    */
   @Bean
   public SessionAuthorizer hmsAuthorizer(TimeEnabledPrivilegeSupplier timeEnabledPrivilegeSupplier,
                                          SessionManagerImpl hmsSessionManagerVlsi) {
      // Fifteen entries in TypeName.methodName form. They cover the content, ping, login and
      // current-session calls of the HMS and SDRS service instances and session managers.
      Set<String> grantedMethods = new HashSet<>();
      grantedMethods.add("HmsServiceInstance.getContent");
      grantedMethods.add("HmsServiceInstance.HmsServiceInstancePing");
      grantedMethods.add("HmsServiceInstance.HmsServiceInstanceGetContentInternal");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerLogin");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerLoginByVcSessionId");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerLoginSite");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerLoginByToken");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerLoginPeerByToken");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerGetAuthRequest");
      grantedMethods.add("HmsSessionManager.getCurrentSession");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerGetCurrentSessionInternal");
      grantedMethods.add("HmsSessionManager.HmsSessionManagerGetSupportedLocaleListInternal");
      grantedMethods.add("HmsSdrsServiceInstance.getContent");
      grantedMethods.add("HmsSdrsServiceInstance.HmsSdrsServiceInstancePing");
      grantedMethods.add("HmsSdrsSessionManager.HmsSdrsSessionManagerLoginByToken");
      return new SessionAuthorizer(timeEnabledPrivilegeSupplier,
                                   grantedMethods,
                                   hmsPermissionsTargetValidator(),
                                   hmsSessionManagerVlsi);
   }

   @Bean
   public VersionFinder versionFinder() {
      // Shares hmsVmodlContext. mobHmsVersion and bodyHandlerFactory both call versionFinder(),
      // and through the proxy they get this one instance.
      return new VersionFinder(hmsVmodlContext());
   }

   @Bean
   public VersionFinder.Result mobHmsVersion() {
      // Resolved once at startup from the fully qualified hms versions class. That is distinct
      // from the imported hmsdrs versions class used in newestHmsSdrsVmodlVersionNamespace.
      return versionFinder().findVersion(com.vmware.vim.binding.hms.version.versions.HMS_VERSION_NEWEST);
   }

   /**
    * Built from two classpath XML resources. It declares Exception, so a failure here aborts
    * context startup. It needs adapterServer, and dispatcher needs this factory, so adapterServer
    * is always created before dispatcher.
    */
   @Bean
   public BodyHandlerFactory bodyHandlerFactory(HmsAdapterServer adapterServer, VmodlContext hmsVmodlContext) throws Exception {
      return new BodyHandlerFactory(new Resource[] {
            new ClassPathResource("hms-vmodl-versions.xml"),
            new ClassPathResource("hmsdrs-vmodl-versions.xml")
         },
         adapterServer,
         hmsVmodlContext,
         versionFinder());
   }

   /**
    * threadPool and vlsiClientThreadPool are both ExecutorService beans, and hmsThumbprint is a
    * String bean. These parameters are therefore matched by name. groupFactory() supplies the
    * singleton GroupFactory through the proxy.
    */
   @Bean
   public ManagedObjectFactory hmsManagedObjectFactory(SiteManagerImpl siteManager,
                                                       ServerRegistryHms serverRegistry,
                                                       ReplicationMonitor replicationMonitor,
                                                       LocksManager lockManager,
                                                       ExecutorService threadPool,
                                                       ExecutorService vlsiClientThreadPool,
                                                       ThumbprintCache thumbprintCache,
                                                       String hmsThumbprint,
                                                       VmPropertyMonitor vmPropertyMonitor,
                                                       ConfigService hmsConfigService) {
      return new ManagedObjectFactory(siteManager,
                                      serverRegistry,
                                      replicationMonitor,
                                      lockManager,
                                      threadPool,
                                      vlsiClientThreadPool,
                                      thumbprintCache,
                                      hmsThumbprint,
                                      vmPropertyMonitor,
                                      hmsConfigService,
                                      groupFactory());
   }

   @Bean
   public GroupFactory groupFactory() {
      return new GroupFactory();
   }

   /**
    * 2 × 365 × 24 × 60 × 60 = 63,072,000 seconds, far below the int maximum of 2,147,483,647; leap
    * days are not counted.
    */
   private static final int HSTS_MAX_AGE = 2 * 365 * 24 * 60 * 60; // 2 years

}
