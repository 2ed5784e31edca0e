/*
 * Wires the timeout event log: a repository, a processor that runs on the shared
 * scheduledThreadPool and publishes application events, a service and a restart processor built on
 * those two, a cleaner, and a recover-job handler. Repeated calls to timeoutEventLogRepository()
 * and timeoutEventProcessor() in this @Configuration class return the container's beans. As a
 * result, all consumers share one repository and one processor.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.event.support.JacksonEventBinding;
import com.vmware.hms.eventlog.repository.impl.TimeoutEventLogRepositoryImpl;
import com.vmware.hms.eventlog.timeout.RestartEventProcessor;
import com.vmware.hms.eventlog.timeout.TimeoutEventLogCleaner;
import com.vmware.hms.eventlog.timeout.TimeoutEventProcessor;
import com.vmware.hms.eventlog.timeout.TimeoutEventServiceImpl;
import com.vmware.hms.failback.recover.RecoverJobTimeoutEventHandler;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TimeoutEventsConfiguration {

   @Autowired
   private JacksonEventBinding eventBinding;

   /**
    * Injected by bean name, so a bean called exactly "scheduledThreadPool" must exist.
    */
   @Resource(name= "scheduledThreadPool")
   private ScheduledExecutorService executor;

   @Autowired
   private ApplicationEventPublisher applicationEventPublisher;

   /**
    * Spring calls initContainerEntityManager after construction and before handing the repository
    * to the processor, service and restart processor.
    */
   @Bean(initMethod = "initContainerEntityManager")
   public TimeoutEventLogRepositoryImpl timeoutEventLogRepository() {
      return new TimeoutEventLogRepositoryImpl();
   }

   @Bean
   public TimeoutEventProcessor timeoutEventProcessor() {
      // The processor receives the shared pool, so its scheduled work runs on the same threads as
      // the log cleaner.
      return new TimeoutEventProcessor(timeoutEventLogRepository(), eventBinding, executor, applicationEventPublisher);
   }

   @Bean
   public TimeoutEventServiceImpl timeoutEventService() {
      return new TimeoutEventServiceImpl(timeoutEventLogRepository(), eventBinding, timeoutEventProcessor());
   }

   @Bean
   public TimeoutEventLogCleaner timeoutEventLogCleaner(
           @Value("${hms-eventlog-maxage}") long eventLogMaxAge) {
      // The 600 is a fixed argument rather than a property. The max age comes from
      // hms-eventlog-maxage and is read as a long.
      return new TimeoutEventLogCleaner(executor, 600, eventLogMaxAge);
   }

   @Bean
   public RestartEventProcessor restartEventProcessor() {
      // Receives the same processor and repository instances that the service uses.
      return new RestartEventProcessor(timeoutEventProcessor(), timeoutEventLogRepository(),
              eventBinding, applicationEventPublisher);
   }

   @Bean
   public RecoverJobTimeoutEventHandler recoverJobTimeoutEventHandler() {
      return new RecoverJobTimeoutEventHandler();
   }
}
