/*
 * Imports the HBR agent depot zip into vLCM as an offline depot in the background, retrying until
 * an attempt succeeds. init queues setupHbrAgentComponent on the shared scheduled pool. Each
 * attempt opens a vAPI session to the vLCM endpoint found through the lookup service and locates
 * the zip in the configured directory. It then creates the depot only if none with the same
 * description and version is already listed. findHbrAgentDepotFile must run before
 * setupOfflineDepot because it fills fileName and depotVersion, which the check and the create
 * spec read.
 */
package com.vmware.hms.vib;

import com.vmware.esx.settings.depots.Offline;
import com.vmware.esx.settings.depots.OfflineTypes;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.util.VapiTaskMonitor;
import com.vmware.hms.util.VumFileUploader;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.vapi.client.VapiService;
import com.vmware.vapi.std.errors.AlreadyExists;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Imports the HBR agent component in vLCM as an offline depot, once
 */
@Configurable
public class VlcmComponentDeployerService {

   /**
    * Static and started only once, so every failed attempt, from any instance, takes the next and
    * longer interval from this one sequence.
    */
   private static final BackOffExecution BACK_OFF_EXECUTION = createBackoff();
   @Autowired
   SsoConfigFactory ssoConfigFactory;
   @Autowired
   ServerRegistryHms serverRegistry;
   Logger log = LoggerFactory.getLogger(VlcmComponentDeployerService.class);
   @Resource(name = "scheduledThreadPool") private ScheduledExecutorService executor;
   @Value("${hbr-vib-dir}") private String depotDir;
   @Value("${hms-ls-url}") private String lsUrl;
   @Value("${hms-ls-thumbprint}") private String lsThumbprint;
   @Value("${hms-default-vlsi-client-timeout}") private int timeout;

   private String depotVersion;
   private String fileName;

   private final String HBR_AGENT_COMPONENT_DESCRIPTION = "Host Based Replication Agent for ESX";

   /**
    * With Spring's default multiplier of 1.5 the intervals run 300, 450, 675 and so on, and stop
    * growing at 21600. The caller reads them as seconds, so retries range from five minutes up to
    * six hours, and elapsed time never ends the sequence.
    */
   private static BackOffExecution createBackoff() {
      ExponentialBackOff backOff = new ExponentialBackOff();
      backOff.setInitialInterval(300L);
      backOff.setMaxInterval(6 * 3600L);
      backOff.setMaxElapsedTime(Long.MAX_VALUE);
      return backOff.start();
   }

   public void init() throws Exception {
      executor.execute(this::setupHbrAgentComponent);
   }

   /**
    * The session is closed after every attempt. Failures in the lookup, the file search, the
    * upload or the task all reach the catch and schedule a retry.
    */
   public void setupHbrAgentComponent() {
      try (VapiService vlcmVapi = createVapiService()) {
         log.info("Starting HBR Agent component deployment");
         findHbrAgentDepotFile();
         setupOfflineDepot(vlcmVapi);
      } catch (Exception e) {
         log.warn("Failed to deploy HBR Agent depot", e);
         // Retry later; the back-off interval is interpreted in seconds
         executor.schedule(this::setupHbrAgentComponent, BACK_OFF_EXECUTION.nextBackOff(), TimeUnit.SECONDS);
      }
   }

   private void findHbrAgentDepotFile() {
      String depotPrefix = "VMware-ESXi-";
      String depotSuffix = "-hbragent.zip";
      // listFiles gives null for a missing directory and an empty array when no name matches, so
      // this line throws and the attempt is retried; with several matches, which comes first is
      // not defined.
      final File img = new File(depotDir)
              .listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(depotSuffix))[0];
      fileName = img.getName();
      // For VMware-ESXi-7.0.3-12345-hbragent.zip this skips the 12-character prefix and stops at
      // the suffix, giving 7.0.3-12345.
      depotVersion = fileName.substring(depotPrefix.length(),
              fileName.toLowerCase(Locale.ENGLISH).lastIndexOf(depotSuffix));
   }

   private void setupOfflineDepot(VapiService vlcmVapi) throws Exception {
      final Offline offlineService = vlcmVapi.createStub(Offline.class);
      // A listed depot matches only if its owner data, which createOfflineDepot sets to the
      // version, also matches, so a new version gets a new depot.
      for (OfflineTypes.Summary depot : offlineService.list().values()) {
         if (HBR_AGENT_COMPONENT_DESCRIPTION.equals(depot.getDescription()) && depotVersion
                 .equals(depot.getOwnerdata())) {
            return;
         }
      }
      createOfflineDepot(vlcmVapi);
   }

   @SuppressWarnings("squid:S2095")
   private VapiService createVapiService() {
      PlatformService vlcmReg = JvslLookupServiceFactory.getLookupService(lsUrl, lsThumbprint).getVlcmEndpoint();
      HokStsService sts = ssoConfigFactory.getStsService();
      return VapiService.createWithTokenAuth(vlcmReg, sts.getToken(), sts.getPrivateKey());
   }

   private void createOfflineDepot(VapiService vlcmVapi) throws Exception {
      OfflineTypes.CreateSpec spec = new OfflineTypes.CreateSpec();
      spec.setDescription(HBR_AGENT_COMPONENT_DESCRIPTION);
      spec.setOwnerdata(depotVersion);
      spec.setSourceType(OfflineTypes.SourceType.PUSH);
      spec.setFileId(new VumFileUploader(serverRegistry, 3).upload(depotDir + "/" + fileName));
      String task = vlcmVapi.createStub(Offline.class).create_Task(spec);
      try {
         VapiTaskMonitor.waitForTask(task, vlcmVapi, timeout);
      } catch (AlreadyExists e) {
         log.info("Offline depot already exists");
      }
   }
}
