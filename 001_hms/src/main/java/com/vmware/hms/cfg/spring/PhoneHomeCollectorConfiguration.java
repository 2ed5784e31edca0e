/*
 * Sets up the phone-home collector and its helpers: a thumbprint verifier for the lookup service,
 * proxy settings, a replication statistics repository and sender, and an operations sender built
 * on the collector. The lookup service address is read from hms-ls-url twice, once parsed into the
 * lsHostUrl bean for the verifier and once as a raw string for the collector. The collector runs
 * on the shared scheduled executor, with its periods taken from properties.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.phcollector.HmsPhoneHomeCollector;
import com.vmware.hms.phcollector.adapter.HmsPhCollectorDataProviderImpl;
import com.vmware.hms.phcollector.ops.VrOperationsSender;
import com.vmware.hms.phcollector.repository.ReplicationStatsRepository;
import com.vmware.hms.phcollector.repository.impl.ReplicationStatsRepositoryImpl;
import com.vmware.hms.phcollector.stats.ReplicationStatsResourceSender;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;
import com.vmware.jvsl.sessions.net.HmsThumbprintVerifier;
import com.vmware.ph.common.net.ProxySettings;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PhoneHomeCollectorConfiguration {

   /**
    * The qualifier selects the URL bean named lsHostUrl declared below.
    */
   @Bean
   public HmsThumbprintVerifier hmsThumbprintVerifier(
         @Qualifier("lsHostUrl") URL lsHostUrl,
         @Value("${hms-ls-thumbprint}") String lsThumbprint) {
      return new HmsThumbprintVerifier(lsHostUrl, lsThumbprint);
   }

   /**
    * Because the sender takes the collector in its constructor, Spring creates the collector
    * first.
    */
   @Bean
   public VrOperationsSender vrOperationsSender(
         HmsPhoneHomeCollector hmsPhoneHomeCollector) {
      return new VrOperationsSender(hmsPhoneHomeCollector);
   }

   /**
    * Spring runs initContainerEntityManager after construction and looks it up on the declared
    * return type; the bean is injected below through the ReplicationStatsRepository interface.
    */
   @Bean(initMethod = "initContainerEntityManager")
   public ReplicationStatsRepositoryImpl replicationStatsRepository() {
      return new ReplicationStatsRepositoryImpl();
   }

   @Bean
   public ReplicationStatsResourceSender replicationStatsResourceSender(
         ReplicationStatsRepository replicationStatsRepository) {
      return new ReplicationStatsResourceSender(replicationStatsRepository);
   }

   /**
    * The port property is converted to int during startup, so a non-numeric value stops context
    * creation.
    */
   @Bean
   public ProxySettings proxySettings(
         @Value("${ph-collector-proxy-schema}") String schema,
         @Value("${ph-collector-proxy-hostname}") String hostname,
         @Value("${ph-collector-proxy-port}") int port,
         @Value("${ph-collector-proxy-username}") String username,
         @Value("${ph-collector-proxy-password}") String password) {
      return new ProxySettings(schema, hostname, port, username, password);
   }

   /**
    * A malformed hms-ls-url makes the URL constructor throw, which fails this bean, the verifier
    * that needs it and the collector.
    */
   @Bean(name = "lsHostUrl")
   public URL lsHostUrl(@Value("${hms-ls-url}") String stringUrl) throws MalformedURLException {
      return new URL(stringUrl);
   }

   @Bean
   public HmsPhoneHomeCollector hmsPhoneHomeCollector(
         HmsPhCollectorDataProviderImpl hmsPhCollectorDataProvider,
         WrappingScheduledExecutorService scheduledThreadPool,
         HmsThumbprintVerifier hmsThumbprintVerifier,
         ReplicationStatsResourceSender replicationStatsResourceSender,
         @Value("${ph-collector-period-seconds}") int periodSeconds,
         @Value("${ph-collector-stats-period-seconds}") int statsPeriodSeconds,
         @Value("${ph-collector-buf-upload-period-millis}") int bufUploadPeriodMillis,
         @Value("${ph-collector-env}") String env,
         @Value("${hms-ls-url}") String lsUrl,
         ProxySettings proxySettings) {
      return new HmsPhoneHomeCollector(
            hmsPhCollectorDataProvider,
            scheduledThreadPool,
            hmsThumbprintVerifier,
            replicationStatsResourceSender,
            periodSeconds,
            statsPeriodSeconds,
            bufUploadPeriodMillis,
            env,
            lsUrl,
            proxySettings);
   }

}
