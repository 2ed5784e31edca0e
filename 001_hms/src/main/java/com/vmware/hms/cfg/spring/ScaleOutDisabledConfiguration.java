/*
 * Takes effect only while the scale-out profile is inactive. It then registers the four scale-out
 * beans with null collaborators, zero periods, timeouts and pool sizes, false flags and a -1
 * sub-task id. Other beans that inject these types therefore still resolve when scale-out is off.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.hbrsrvuw.HbrsrvuwMonitor;
import com.vmware.hms.hbrsrvuw.HbrsrvuwServiceManager;
import com.vmware.hms.hbrsrvuw.ScaleOutDisallowedIssuesManager;
import com.vmware.hms.scaleout.SubscriptionLicenseChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * The leading ! negates the profile, so Spring skips this whole class whenever scale-out is among
 * the active profiles.
 */
@Configuration
@Profile("!scale-out")
public class ScaleOutDisabledConfiguration {

   @Bean
   public HbrsrvuwMonitor hbrsrvuwMonitor() {
      return new HbrsrvuwMonitor(
            null /* configService */,
            null /* uiUrl */,
            null /* serviceUserName */,
            null /* serviceUserPassword*/,
            null /* hmsUuid */,
            null /* confirmAction */,
            null /* scaleOutDisallowed */,
            null /* auditingService */,
            0 /* heartbeatThreshold */,
            0 /* periodMs */,
            0 /* threadpoolSize */,
            0 /* threadpoolKeepaliveSeconds */,
            false /* createVmop */,
            0 /* vmopProgressMinPercentage */,
            0 /* vmopProgressMaxPercentage */);
   }

   @Bean
   public HbrsrvuwServiceManager hbrsrvServiceManager() {
      return new HbrsrvuwServiceManager(
            false /* forceKill */,
            false /* auditChanges */,
            0 /* healthCheckTimeoutMS */,
            0 /* totalStartTimeoutMS */,
            0 /* transportTimeoutMS */,
            0L /* hbrsrvuwStopPollTimeMS */,
            null /* fileUtils */,
            null /* updateInitdOp */,
            null /* executor */,
            null /* auditingService */);
   }

   @Bean
   public SubscriptionLicenseChecker subscriptionLicenseChecker() {
      return new SubscriptionLicenseChecker(
            null /* configService */,
            null /* hbrUtils */,
            null /* eventAppender */,
            null /* taskManager */,
            -1 /* hbrSubTaskId */);
   }

   @Bean
   public ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager() {
      return new ScaleOutDisallowedIssuesManager(
            null /* repository */,
            null /* siteRepository */,
            null /* faultRepository */,
            null /* hbrsrvuwSuiApi */,
            null /* failureHandler */,
            0L /* periodMs */);
   }

}
