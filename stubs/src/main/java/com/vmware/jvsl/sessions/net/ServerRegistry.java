/* Stand-in for the session library's registry of the servers this site works with: this site's own
 * record, the local virtualization manager (created on first use from its stored record, with an
 * administrative view logged in as the solution user) and the local storage-policy service. */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.PbmServerImpl;
import com.vmware.jvsl.sessions.net.impl.vc.SolutionLoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.VcServerImpl;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.HttpConfigurationFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

public class ServerRegistry implements ApplicationContextAware {
   protected final Logger log = LoggerFactory.getLogger("jvsl.sessions.registry");

   protected final ExecutorService executor;
   protected final ScheduledExecutorService scheduledExecutor;
   protected final ExecutorService vlsiExecutor;
   protected final ScheduledExecutorService pcmPollerExecutor;
   protected final Executor pcmUpdateHandlerExecutor;
   protected final ServerViewRegistry viewRegistry;
   protected final LocalServerRepository localServerRepository;
   protected final boolean useSsl;
   protected final HttpConfigurationFactory httpConfigurationFactory;
   protected final Lock localVcLock = new ReentrantLock();
   protected final Lock localPbmLock = new ReentrantLock();

   @Autowired(required = false)
   protected LocalVcRepository localVcRepository;

   private ApplicationContext applicationContext;
   private volatile VcServer localVc;
   private volatile PbmServer localPbm;

   public ServerRegistry(ExecutorService executor, ScheduledExecutorService scheduledExecutor,
         ExecutorService vlsiExecutor, ScheduledExecutorService pcmPollerExecutor, Executor pcmUpdateHandlerExecutor,
         ServerViewRegistry viewRegistry, LocalServerRepository localServerRepository, boolean useSsl,
         HttpConfigurationFactory httpConfigurationFactory) {
      this.executor = executor;
      this.scheduledExecutor = scheduledExecutor;
      this.vlsiExecutor = vlsiExecutor;
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
      this.viewRegistry = viewRegistry;
      this.localServerRepository = localServerRepository;
      this.useSsl = useSsl;
      this.httpConfigurationFactory = httpConfigurationFactory;
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
   }

   public ServerViewRegistry getViewRegistry() {
      return viewRegistry;
   }

   /** This site, from its stored record. */
   @Transactional(readOnly = true)
   public LocalSite getThisServer() {
      return new LocalSite(localServerRepository.getLocalSite());
   }

   /** The stored record of the local VC. */
   @Transactional(readOnly = true)
   public LocalVcEntity getLocalVcTx() {
      if (localVcRepository == null) {
         throw new IllegalStateException("No local VC repository is configured");
      }
      return localVcRepository.getLocalVc();
   }

   /** The local VC, created and started on first use. Callers handle the two waiting failures
    * the library declares (several catch them). */
   public VcServer getLocalVcServer() throws InterruptedException, ExecutionException {
      VcServer vc = localVc;
      if (vc != null) {
         return vc;
      }
      localVcLock.lock();
      try {
         if (localVc == null) {
            VcServer created = createLocalVc();
            try {
               created.start();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new IllegalStateException("Interrupted while connecting to the local VC", e);
            } catch (ExecutionException e) {
               log.warn("The local VC is not reachable yet; its connection keeps retrying", e);
            }
            localVc = created;
         }
         return localVc;
      } catch (NotInitializedException e) {
         throw new IllegalStateException(e.getMessage(), e);
      } finally {
         localVcLock.unlock();
      }
   }

   /** The local storage-policy service (served next to the local VC), created on first use. */
   public PbmServer getLocalPbmServer() throws InterruptedException, ExecutionException {
      PbmServer pbm = localPbm;
      if (pbm != null) {
         return pbm;
      }
      localPbmLock.lock();
      try {
         if (localPbm == null) {
            LocalVcEntity vc = getLocalVcTx();
            PbmServer created = new PbmServerImpl(vc.getAddress(), vc.getPort(), useSsl, vlsiExecutor,
                  httpConfigurationFactory.createHttpConfiguration(vc.getAddress(), vc.getThumbprintAsString()),
                  this::getAdminStsService);
            created.start();
            localPbm = created;
         }
         return localPbm;
      } finally {
         localPbmLock.unlock();
      }
   }

   /**
    * Builds (does not start) the local VC from its stored record. The administrative view logs in with
    * the solution user's holder-of-key token.
    */
   protected VcServer createLocalVc() throws NotInitializedException {
      LocalVcEntity vc;
      try {
         vc = getLocalVcTx();
      } catch (RuntimeException e) {
         throw new NotInitializedException("Missing local VC data.", e);
      }
      return new VcServerImpl(vc.getAddress(), vc.getPort(), useSsl, vlsiExecutor,
            httpConfigurationFactory.createHttpConfiguration(vc.getAddress(), vc.getThumbprintAsString()),
            createSolutionLoginHandler(), viewRegistry, pcmPollerExecutor, pcmUpdateHandlerExecutor,
            scheduledExecutor);
   }

   /**
    * The solution user's token service client for the administrative VC login; by default the
    * HokStsService bean of the application context. Subclasses name their own.
    */
   protected HokStsService getAdminStsService() {
      return applicationContext == null ? null
            : applicationContext.getBeanProvider(HokStsService.class).getIfAvailable();
   }

   /**
    * The administrative VC login with the token service of getAdminStsService, looked up at each
    * login.
    */
   private LoginHandler createSolutionLoginHandler() {
      return new SolutionLoginHandler(() -> {
         HokStsService sts = getAdminStsService();
         if (sts == null) {
            throw new IllegalStateException("No solution user token service (HokStsService bean) is configured");
         }
         return sts;
      }, null);
   }
}
