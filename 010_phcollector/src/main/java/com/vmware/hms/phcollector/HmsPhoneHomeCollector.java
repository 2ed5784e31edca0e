/*
 * Gathers a snapshot of replication data from an HmsPhoneHomeDataProvider on a schedule and
 * uploads it through a phone-home client. It also forwards single operation and replication-stats
 * resources as they arrive. The full constructor picks the upload environment. start() then reads
 * the collector identity, builds the client with its CEIP config provider, and schedules doWork
 * and the stats sender on the shared scheduler. The volatile running flag gates every send path,
 * so nothing is uploaded before start() or after stop(). CEIP consent is checked on each scheduled
 * run, not only once at start.
 */
package com.vmware.hms.phcollector;

import com.vmware.hms.phcollector.model.resources.HmsServerResource;
import com.vmware.hms.phcollector.model.resources.OperationResource;
import com.vmware.hms.phcollector.model.resources.ReplicationStatsResource;
import com.vmware.hms.phcollector.model.support.EntityToResourceMapper;
import com.vmware.hms.phcollector.snapshot.Snapshot;
import com.vmware.hms.phcollector.stats.ReplicationStatsResourceSender;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadBuilder;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.service.UploadServiceBuilder;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsPhoneHomeCollector {

   static private final Logger LOG = LoggerFactory.getLogger(HmsPhoneHomeCollector.class);

   /**
    * Paired with collectorInstanceId to form the Collector dimension of every envelope.
    */
   private static String COLLECTOR_ID = "vr.8_7_0";

   private UploadServiceBuilder.Environment environment;
   private String collectorInstanceId;
   private ScheduledExecutorService scheduler;
   /**
    * Volatile because scheduler threads and callers of the send methods read it without a lock,
    * while start and stop change it under the object lock.
    */
   private volatile boolean running = false;
   private ScheduledFuture< ? > scheduledFuture;
   private ReplicationStatsResourceSender replicationStatsResourceSender;
   private HmsPhoneHomeDataProvider dataProvider;
   private int periodSeconds;
   private int statsPeriodSeconds;
   /**
    * The default of 1 * 60 * 60 * 1000 = 3,600,000 ms survives only in the test constructor,
    * because the full constructor overwrites it. The value is applied only in the TESTING
    * environment.
    */
   private int bufferUploadPeriodMillis = 1 * 60 * 60 * 1000;
   private String lsUri;
   private ThumbprintVerifier thumbprintVerifier;
   private PhClient phClient;
   private ProxySettings phProxySettings;
   private Collector collector;
   private CeipConfigProvider ceipConfigProvider;

   public HmsPhoneHomeCollector(
         HmsPhoneHomeDataProvider dataProvider,
         ScheduledExecutorService scheduler,
         ThumbprintVerifier thumbprintVerifier,
         ReplicationStatsResourceSender replicationStatsResourceSender,
         int periodSeconds,
         int statsPeriodSeconds,
         int bufferUploadPeriodMillis,
         String requestedEnv,
         String lsUri,
         ProxySettings phProxySettings) {
      this.dataProvider = dataProvider;
      this.scheduler = scheduler;
      this.thumbprintVerifier = thumbprintVerifier;
      this.replicationStatsResourceSender = replicationStatsResourceSender;
      this.periodSeconds = periodSeconds;
      this.statsPeriodSeconds = statsPeriodSeconds;
      this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;
      this.lsUri = lsUri;
      this.phProxySettings = phProxySettings;
      determineEnvironment(requestedEnv);
   }

   /**
    * Leaves dataProvider and the other dependencies null, so calling start() on an instance made
    * this way throws IllegalStateException. A null id becomes "fake-" followed by the current time
    * in milliseconds.
    */
   public HmsPhoneHomeCollector(ScheduledExecutorService executorService, String collectorInstanceId) {
      this.scheduler = executorService;
      this.collectorInstanceId = (collectorInstanceId == null) ? ("fake-" + System.currentTimeMillis()) : (collectorInstanceId);
      this.environment = UploadServiceBuilder.Environment.TESTING;
      // for tests only
      LOG.info("environment: " + this.environment);
      LOG.info("collectorId: " + COLLECTOR_ID);
      LOG.info("collectorInstanceId: " + collectorInstanceId);
   }

   public HmsPhoneHomeDataProvider getDataProvider() {
      return dataProvider;
   }

   private boolean isTestEnvironment() {
      return environment == UploadServiceBuilder.Environment.TESTING;
   }

   /**
    * Enum.valueOf throws on a null or unknown name. Either case falls back to PRODUCTION for
    * official builds and TESTING otherwise, so a misspelt name on an unofficial build yields
    * TESTING.
    */
   private void determineEnvironment(String requestedEnv) {
      try {
         this.environment = UploadServiceBuilder.Environment.valueOf(requestedEnv);
         LOG.info("requested environment: " + this.environment);
      } catch (Exception e) {
         if (dataProvider.isOfficialBuild()) {
            this.environment = UploadServiceBuilder.Environment.PRODUCTION;
         } else {
            this.environment = UploadServiceBuilder.Environment.TESTING;
         }
         LOG.info("environment: " + this.environment);
      }
   }

   /**
    * Does nothing while already running. A negative period disables collection entirely and leaves
    * running false, so every send method keeps skipping.
    */
   public synchronized void start() {
      if (running)
         return;

      if (periodSeconds < 0) {
         LOG.info("DISABLED");
         return;
      }

      if (dataProvider == null)
         throw new IllegalStateException("Cannot start " +
               getClass().getSimpleName() + " : missing " +
               HmsPhoneHomeDataProvider.class.getSimpleName() +
               " instance");

      if (scheduler == null)
         throw new IllegalStateException("Cannot start " +
               getClass().getSimpleName() + " : missing scheduler");

      LOG.info("start");

      // The instance id is read only here, and it must be set before setupPhClient builds the
      // Collector from it.
      collectorInstanceId = dataProvider.getHmsUuid();

      LOG.info("collectorId: " + COLLECTOR_ID);
      LOG.info("collectorInstanceId: " + collectorInstanceId);

      // Must precede running = true and the scheduling, because doWork, Batch and sendPayload
      // dereference collector and phClient, which are assigned only here. If client setup throws,
      // running stays false and start can be called again.
      setupPhClient();

      running = true;

      // The first snapshot runs 60 seconds after start. Each later run starts periodSeconds after
      // the previous one finishes, because the delay is fixed, so runs never overlap.
      int initialDelaySeconds = 60;
      scheduledFuture = scheduler.scheduleWithFixedDelay(
            new Runnable() {
               @Override
               public void run() {
                  try {
                     doWork();
                  } catch (Throwable t) {
                     LOG.error("doWork", t);
                  }
               }
            },
            // delay
            initialDelaySeconds,
            // period
            periodSeconds, TimeUnit.SECONDS);
      // The stats sender gets this collector, the shared scheduler and the same 60-second initial
      // delay, but its own statsPeriodSeconds.
      replicationStatsResourceSender.start(this, scheduler, initialDelaySeconds, statsPeriodSeconds);
   }

   public synchronized void stop() {
      if (!running) {
         return;
      }

      LOG.info("stop");
      // Cleared before cancelling, so a run already in progress sees false in sendPayload and
      // skips its upload.
      running = false;

      if (scheduledFuture != null) {
         // Passing false lets an in-flight doWork finish instead of interrupting it.
         scheduledFuture.cancel(false);
      }

      if (replicationStatsResourceSender != null) {
         replicationStatsResourceSender.stop();
      }
   }

   public boolean isEnabled() {
      // False until start() has created the provider; after that it reflects the provider's
      // current CEIP setting.
      return ceipConfigProvider != null && ceipConfigProvider.isCeipEnabled();
   }

   private void doWork() {
      if (!running)
         return;

      if (!isEnabled()) {
         LOG.debug("doWork - SKIP (Customer Experience Improvement Program (CEIP) is not enabled)");
         return;
      }
      
      LOG.debug("doWork");

      // A new Snapshot is built on every run, so no data carries over between runs.
      Snapshot snapshot = new Snapshot(dataProvider);

      snapshot.createResources();

      sendResources(snapshot);
   }

   /**
    * The payload order is: HMS product instance, VC product instance, local HMS server, HBR
    * servers, then each replication followed by its VM disks. Everything goes out as one payload
    * in a single upload.
    */
   private void sendResources(Snapshot snapshot) {
      Batch batch = new Batch();
      batch.addResource(snapshot.getHmsProductInstance());
      batch.addResource(snapshot.getVcProductInstance());

      HmsServerResource hmsServer = snapshot.getLocalHmsServer();
      batch.addResource(hmsServer);

      batch.addResources(snapshot.getHbrServerResources());

      List<Snapshot.ReplicationEntry> list = snapshot.getReplicationResources();
      for (int i = 0, len = list.size() ; i < len ; i++) {
         Snapshot.ReplicationEntry rrd = list.get(i);
         batch.addResource(rrd.getReplicationResource());
         batch.addResources(rrd.getVmDiskResources());
      }

      batch.send();
   }

   // single batch (payload/envelope)
   class Batch {
      /**
       * The envelope uses the shared collector field, so a Batch can only be built after
       * setupPhClient has run.
       */
      private PayloadEnvelope envelope;
      private PayloadBuilder builder;
      boolean sent = false;
      int count = 0;

      public Batch() {
         envelope = new PayloadEnvelope(collector);
         builder = new PayloadBuilder();
         LOG.debug("payload.new");
      }

      /**
       * Every object is mapped through EntityToResourceMapper. count is incremented inside the log
       * call and supplies the total that send reports.
       */
      void addResource(Object entityResource) {
         if (sent)
            throw new IllegalStateException(
                  "this payload was already sent");
         Resource r = EntityToResourceMapper.toResource(entityResource);
         builder.add(r);
         LOG.debug("payload.addResource[" + (count++) + "] : " + r);
      }

      void addResources(Collection< ? > collection) {
         for (Object entityResource : collection) {
            addResource(entityResource);
         }
      }

      void send() {
         // Marked sent before building, so even a failed send makes the batch refuse further
         // resources. Failures are rethrown unchecked, end that doWork run, and are caught by the
         // scheduled task.
         sent = true;
         String msg = "payload.send " + count + " resource(s)...";
         try {
            LOG.info(msg);
            Payload payload = builder.build();
            sendPayload(payload, envelope);
            LOG.info(msg + "OK");
         } catch (Exception e) {
            LOG.info(msg + "FAILED", e);
            throw new RuntimeException(e);
         }
      }
   }

   // sends the given resources in one payload and waits for the upload to complete
   public void sendResources(Object... resources) {
      // Unlike Batch, builds its own Collector from collectorInstanceId on each call, though
      // sendPayload still skips the upload unless running is set.
      PayloadEnvelope envelope = new PayloadEnvelope(
         new Collector(
            COLLECTOR_ID,
            collectorInstanceId));
   
      PayloadBuilder builder = new PayloadBuilder();
      LOG.debug("payload.new");
      // A null varargs array counts as zero resources, and an empty payload is still built and
      // sent.
      int len = (resources == null ? 0 : resources.length);
      for (int i = 0 ; i < len ; i++) {
         Resource r = EntityToResourceMapper.toResource(resources[i]);
         builder.add(r);
         LOG.debug("payload.addResource[" + i + "] : " + r);
      }
   
      String msg = "payload.send " + len + " resource(s)...";
      try {
         LOG.info(msg);
         Payload payload = builder.build();
         sendPayload(payload, envelope);
         LOG.info(msg + "OK");
      } catch (Exception e) {
         LOG.info(msg + "FAILED", e);
         throw new RuntimeException(e);
      }
   }

   private void setupPhClient() {
      // Kept in a field because the envelope of every Batch reuses this same Collector.
      this.collector = new Collector(COLLECTOR_ID, collectorInstanceId);

      PhClientBuilder builder = PhClientBuilder.create(environment, collector);

      if (isPhProxyDefined()) {
         builder.setProxySettings(phProxySettings);
      }

      // Only test uploads get a custom buffer period; other environments keep the builder's own
      // setting.
      if (isTestEnvironment()) {
         LOG.info("bufferUploadPeriodMillis: " + this.bufferUploadPeriodMillis);
         builder.setBufferUploadPeriodMillis(this.bufferUploadPeriodMillis);
      }

      // The CEIP provider must be attached before build(). It also stays referenced in
      // ceipConfigProvider, which isEnabled consults.
      setupCeipConfigProvider(builder);

      phClient = builder.build();
   }

   private boolean isPhProxyDefined() {
      return phProxySettings.getHostname() != null && !phProxySettings.getHostname().isEmpty();
   }

   private void setupCeipConfigProvider(PhClientBuilder builder) {
      LOG.info("Create ceipConfigProvider...");
      try {
         ceipConfigProvider = new HmsCeipConfigProviderImpl(lsUri, thumbprintVerifier, dataProvider);
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
      LOG.info("Create ceipConfigProvider...OK");
      builder.setCeipConfigProvider(ceipConfigProvider);
   }
   
   private void sendPayload(Payload payload, PayloadEnvelope envelope)
         throws IOException, PhClientConnectionException, InterruptedException,
         ExecutionException {
      if (!running) {
         LOG.info("SKIP sending payload");
         return;
      }

      // The upload id is a random UUID with its four hyphens removed, leaving 32 hex characters.
      String uploadId = UUID.randomUUID().toString().replaceAll("-", "");
      Future<?> f = phClient.sendPayload(payload, envelope, uploadId);
      // Blocks until the upload ends; a failed upload surfaces here as an ExecutionException.
      f.get();
   }

   public void sendOperationResource(OperationResource opResource) {
      if (!running) {
         LOG.info("SKIP sending opResource: " + opResource);
         return;
      }

      Resource r = EntityToResourceMapper.toResource(opResource);
      LOG.info("sending opResource: " + r);
      // Passed to the client's add rather than sendPayload, so there is no upload id and no
      // waiting, and delivery is left to the client.
      phClient.add(new CdfAble[]{r});
      LOG.info("sending opResource: ... OK");
   }

   public void sendReplicationStats(ReplicationStatsResource statsResource) {
      // Uses the same gate as sendOperationResource: stats arriving before start or after stop are
      // logged and dropped.
      if (!running) {
         LOG.info("SKIP sending statsResource: " + statsResource);
         return;
      }

      Resource r = EntityToResourceMapper.toResource(statsResource);
      LOG.info("sending statsResource: " + r);
      phClient.add(new CdfAble[]{r});
      LOG.info("sending statsResource: ... OK");
   }
}
