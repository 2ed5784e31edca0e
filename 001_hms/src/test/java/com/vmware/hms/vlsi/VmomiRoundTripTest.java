package com.vmware.hms.vlsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.eventlog.EventLogService;
import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.util.Log4jThreadConfigurator;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.vlsi.step.CompletionStep;
import com.vmware.hms.vlsi.step.CorrelationStep;
import com.vmware.hms.vlsi.step.DispatcherStep;
import com.vmware.hms.vlsi.step.FilterStartStep;
import com.vmware.hms.vlsi.step.InvocationStep;
import com.vmware.hms.vlsi.step.UnblockResponseStep;
import com.vmware.hms.vlsi.step.ValidationStartStep;
import com.vmware.hms.vmomifacade.EventLogManagerImpl;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.HttpEndpoint;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;
import com.vmware.vim.vmomi.server.http.impl.TcServer;
import com.vmware.vim.vmomi.server.impl.AdapterServerImpl;
import com.vmware.vim.vmomi.server.impl.DispatcherImpl;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One call through the remote-call runtime: a client stub of the event log manager calls the
 * server's EventLogManagerImpl, registered on a server on 127.0.0.1 whose pipeline is built from
 * the steps of this package the way VlsiConfiguration builds it.
 */
class VmomiRoundTripTest {

   private static final String SITE = "site-1";

   private AnnotationConfigApplicationContext context;
   private TcServer server;
   private Client client;
   private EventLogManager stub;

   /** Answers as the event log service of a site that knows sequence 42 and holds event 7. */
   static class FakeEventLogService implements EventLogService {
      @Override
      public List<OutgoingEventLogEntity> pollEvents(String callingSiteUuid, String eventPartitionId,
            long startSequenceNumber, int maxSize, long timeout) {
         OutgoingEventLogEntity event = new OutgoingEventLogEntity("vm-1", 1L, SITE, "group", 1000L, "{}");
         event.setSequenceNumber(7);
         return Collections.singletonList(event);
      }

      @Override
      public void pushEvents(String fromSite, IncomingEventLogEntity[] eventLogs, boolean continuous) {
      }

      @Override
      public Long getMaxKnownEventLogSequenceNumber(String partnerSiteUuidString) {
         return SITE.equals(partnerSiteUuidString) ? 42L : null;
      }
   }

   @BeforeEach
   void startServer() throws Exception {
      VmodlContext.initContext(new String[] { "com.vmware.vim.binding.hms", "com.vmware.vim.binding.vim" });
      HmsServerRepository noPeers = (HmsServerRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HmsServerRepository.class },
            (proxy, method, args) -> {
               switch (method.getName()) {
               case "equals":
                  return proxy == args[0];
               case "hashCode":
                  return System.identityHashCode(proxy);
               case "toString":
                  return "no peers";
               default:
                  return List.class.equals(method.getReturnType()) ? Collections.emptyList() : null;
               }
            });
      context = new AnnotationConfigApplicationContext();
      context.registerBean(EventLogService.class, FakeEventLogService::new);
      context.registerBean(HmsServerRepository.class, () -> noPeers);
      context.registerBean(EventLogManagerImpl.class);
      context.refresh();
      EventLogManagerImpl eventLogManager = context.getBean(EventLogManagerImpl.class);

      AdapterServerImpl adapterServer = new AdapterServerImpl();
      adapterServer.registerManagedObject(eventLogManager);

      InvocationStep invocationStep = new InvocationStep(new LoggerOpIdConfigurator(new Log4jThreadConfigurator()), null);
      ValidationStartStep validationStartStep = new ValidationStartStep();
      validationStartStep.setNextStep(invocationStep);
      validationStartStep.setAdapterServer(adapterServer);
      CompletionStep completionStep = new CompletionStep();
      completionStep.setNextStep(new UnblockResponseStep());
      completionStep.setAdapterServer(adapterServer);
      FilterStartStep filterStartStep = new FilterStartStep();
      filterStartStep.setNextStep(completionStep);
      filterStartStep.setAdapterServer(adapterServer);
      DispatcherStep dispatcherStep = new DispatcherStep();
      dispatcherStep.setNextStep(validationStartStep);
      dispatcherStep.setCompletionStep(filterStartStep);
      dispatcherStep.setDispatcher(new DispatcherImpl(new SessionManagerImpl(), adapterServer));
      CorrelationStep correlationStep = new CorrelationStep();
      correlationStep.setNextStep(dispatcherStep);

      ServiceImpl service = new ServiceImpl();
      service.setPath("/");
      service.setServlet(new SynchronousServlet(correlationStep));
      HttpEndpoint endpoint = new HttpEndpoint(0);
      endpoint.setHost("127.0.0.1");
      server = new TcServer();
      server.setEndpoints(new Endpoint[] { endpoint });
      server.setServices(new Service[] { service });
      server.start();

      client = Client.Factory.createClient(new URI("http://127.0.0.1:" + server.getLocalPort() + "/"),
            versions.HMS_VERSION_NEWEST, HttpClientConfiguration.Factory.newInstance());
      stub = client.createStub(EventLogManager.class, eventLogManager._getRef());
   }

   @AfterEach
   void stopServer() throws Exception {
      if (client != null) {
         client.shutdown();
      }
      if (server != null) {
         server.stop();
      }
      if (context != null) {
         context.close();
      }
   }

   @Test
   void callReturnsTheServerResult() throws Exception {
      BlockingFuture<Long> result = new BlockingFuture<>();
      stub.getMaxKnownEventLogSequenceNumber(SITE, "partition", result);
      assertEquals(Long.valueOf(42L), result.get());
   }

   @Test
   void faultComesBackAsTheDeclaredException() {
      BlockingFuture<EventLogManager.EventLog[]> result = new BlockingFuture<>();
      // The caller expects sequence 5 first, the site holds 7: the sequence is obsolete.
      stub.pollEvents(SITE, "partition", 5L, 10, 0L, true, result);
      ExecutionException e = assertThrows(ExecutionException.class, result::get);
      assertTrue(e.getCause() instanceof ObsoleteSequenceFault, "got " + e.getCause());
      assertEquals(7L, ((ObsoleteSequenceFault) e.getCause()).getOldestEventLogSequence());
   }
}
