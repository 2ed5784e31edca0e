/* Stand-in for the telemetry client library: builds a PhClient for an environment and collector,
 * with optional proxy, CEIP consent provider and period of the buffered uploads. */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.service.UploadServiceBuilder;

public class PhClientBuilder {
   /** Buffered items go out once an hour unless told otherwise. */
   public static final int DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS = 60 * 60 * 1000;

   private final UploadServiceBuilder.Environment environment;
   private final Collector collector;
   private ProxySettings proxySettings;
   private CeipConfigProvider ceipConfigProvider;
   private int bufferUploadPeriodMillis = DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS;

   private PhClientBuilder(UploadServiceBuilder.Environment environment, Collector collector) {
      this.environment = environment;
      this.collector = collector;
   }

   public static PhClientBuilder create(UploadServiceBuilder.Environment environment, Collector collector) {
      return new PhClientBuilder(environment, collector);
   }

   public PhClientBuilder setProxySettings(ProxySettings proxySettings) {
      this.proxySettings = proxySettings;
      return this;
   }

   public PhClientBuilder setBufferUploadPeriodMillis(int bufferUploadPeriodMillis) {
      this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;
      return this;
   }

   public PhClientBuilder setCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {
      this.ceipConfigProvider = ceipConfigProvider;
      return this;
   }

   public PhClient build() {
      UploadServiceBuilder upload = UploadServiceBuilder.create(environment).setProxySettings(proxySettings);
      return new PhClientImpl(upload, collector, ceipConfigProvider, bufferUploadPeriodMillis);
   }
}
