/*
 * Registers three periodic background jobs: HBR disk removal, task cleanup and certificate
 * validation. Each gets its period and limits as constructor arguments. The certificate job reads
 * its keystore password, warning period and VM id from properties and reports through the issue
 * and fault repositories.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.HmsTaskCleaner;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.monitor.hms.HmsCertificateValidationJob;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replica.HbrDisksRemovalJobImpl;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class HmsJobConfiguration {

   /**
    * DependsOn makes Spring create hbrChecker before this job and destroy it after; the numeric
    * arguments are passed exactly as given.
    */
   @Bean
   @DependsOn("hbrChecker")
   public HbrDisksRemovalJobImpl hbrDisksRemovalJob(ServerRegistryHms serverRegistry) {
      return new HbrDisksRemovalJobImpl(
            15000L,
            10,
            serverRegistry);
   }

   @Bean
   public HmsTaskCleaner hmsTaskCleaner(@Value("${hms-task-maxage}") int taskMaxAge) {
      // The period 3 * 3600 * 1000 ms is 10,800,000 ms, three hours; the long suffix keeps the
      // product in long arithmetic.
      return new HmsTaskCleaner(
            3 * 3600 * 1000L /*periodMs*/,
            taskMaxAge,
            500 /* maxItemsToDelete */);
   }

   @Bean
   public HmsCertificateValidationJob hmsCertificateValidationJob(
         LocalServerRepository localServerRepository,
         @Value("${hms-keystore-password}") String keystorePassword,
         @Value("${hms-certificate-warning-period}") int warningPeriod,
         @Value("${vm-mo-id}") String vmMoId,
         IssueRepository issueRepository,
         FaultRepository faultRepository,
         ServerRegistryHms serverRegistry) {
      // 24 * 3600 * 1000 ms is 86,400,000 ms, one day between runs.
      return new HmsCertificateValidationJob(24 * 3600 * 1000L /*periodMs*/,
            localServerRepository,
            keystorePassword,
            warningPeriod,
            vmMoId,
            issueRepository,
            faultRepository,
            serverRegistry);
   }

}
