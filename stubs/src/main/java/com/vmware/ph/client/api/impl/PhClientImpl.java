/* Stand-in for the telemetry client library: the client itself. sendPayload uploads at once; add
 * buffers items and a daemon timer uploads the buffer every period, but only while the CEIP
 * consent provider (if any) says yes - otherwise the buffered items are dropped. */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhClientImpl implements PhClient {
   private static final Logger LOG = LoggerFactory.getLogger(PhClientImpl.class);

   private final UploadServiceBuilder uploadServiceBuilder;
   private final Collector collector;
   private final CeipConfigProvider ceipConfigProvider;
   private final List<CdfAble> buffer = new ArrayList<>();
   private final ScheduledExecutorService timer;

   PhClientImpl(UploadServiceBuilder uploadServiceBuilder, Collector collector,
                CeipConfigProvider ceipConfigProvider, int bufferUploadPeriodMillis) {
      this.uploadServiceBuilder = uploadServiceBuilder;
      this.collector = collector;
      this.ceipConfigProvider = ceipConfigProvider;
      this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
         Thread t = new Thread(r, "ph-client-buffer-upload");
         t.setDaemon(true);
         return t;
      });
      long period = Math.max(1, bufferUploadPeriodMillis);
      timer.scheduleWithFixedDelay(this::uploadBuffer, period, period, TimeUnit.MILLISECONDS);
   }

   @Override
   public Future<?> sendPayload(Payload payload, PayloadEnvelope envelope, String uploadId)
         throws PhClientConnectionException {
      return uploadServiceBuilder.build().upload(envelope.getCollector(), uploadId, payload.getItems());
   }

   @Override
   public void add(CdfAble[] items) {
      synchronized (buffer) {
         buffer.addAll(Arrays.asList(items));
      }
   }

   /**
    * Uploads what has been buffered so far as one payload (nothing when the buffer is empty).
    */
   public CompletableFuture<Void> uploadBuffer() {
      List<CdfAble> items;
      synchronized (buffer) {
         items = new ArrayList<>(buffer);
         buffer.clear();
      }
      if (items.isEmpty()) {
         return CompletableFuture.completedFuture(null);
      }
      try {
         if (ceipConfigProvider != null && !ceipConfigProvider.isCeipEnabled()) {
            LOG.debug("CEIP not enabled - dropping {} buffered item(s)", items.size());
            return CompletableFuture.completedFuture(null);
         }
         String uploadId = UUID.randomUUID().toString().replace("-", "");
         return uploadServiceBuilder.build().upload(collector, uploadId, items).whenComplete((r, e) -> {
            if (e != null) {
               LOG.warn("Buffered upload of {} item(s) failed", items.size(), e);
            }
         });
      } catch (Exception e) {
         LOG.warn("Buffered upload of {} item(s) failed", items.size(), e);
         CompletableFuture<Void> failed = new CompletableFuture<>();
         failed.completeExceptionally(e);
         return failed;
      }
   }
}
