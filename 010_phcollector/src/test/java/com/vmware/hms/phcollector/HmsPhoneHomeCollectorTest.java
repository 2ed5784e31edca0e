/*
 * Tests the phone-home collector against a local HTTP server that records each upload body. Before
 * each test the upload URL property is pointed at that server, and a collector is built on proxy
 * dependencies. After each test the property is cleared along with the CEIP property. The tests
 * check that resources go out only after start and as one JSON payload. They also check that a
 * finished task event, passed through the operations sender, arrives in a later periodic upload
 * with its phone-home operation name.
 */
package com.vmware.hms.phcollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.hms.app.event.HmsTaskFinishedEvent;
import com.vmware.hms.phcollector.model.resources.HbrServerResource;
import com.vmware.hms.phcollector.ops.VrOperationsSender;
import com.vmware.hms.phcollector.repository.ReplicationStatsRepository;
import com.vmware.hms.phcollector.stats.ReplicationStatsResourceSender;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.sharedcfg.ceip.provider.impl.CeipConfigProviderImpl;
import com.vmware.ph.upload.service.UploadServiceBuilder;
import com.vmware.vim.sso.client.SamlToken;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HmsPhoneHomeCollectorTest {

   /**
    * The server's own thread appends upload bodies while the test thread reads them, so the list
    * must tolerate concurrent access.
    */
   private final List<String> uploads = new CopyOnWriteArrayList<>();
   private HttpServer uploadService;
   private ScheduledExecutorService scheduler;
   private HmsPhoneHomeCollector collector;

   @SuppressWarnings("unchecked")
   private static <T> T answering(Class<T> type, Object... namesAndValues) {
      // Builds a proxy whose methods look up their name in alternating name/value pairs, taking
      // the first match and ignoring arguments; for example, answering(X, "getHmsUuid",
      // "hms-uuid-1") makes getHmsUuid() return "hms-uuid-1".
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
         for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i].equals(m.getName())) {
               return namesAndValues[i + 1];
            }
         }
         // Unlisted boolean methods answer false, because returning null for a primitive boolean
         // would fail on unboxing; other unlisted methods answer null.
         if (m.getReturnType() == boolean.class) {
            return false;
         }
         return null;
      });
   }

   @BeforeEach
   void setUp() throws Exception {
      // Port 0 lets the system pick a free loopback port, which is read back below to build the
      // upload URL.
      uploadService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      uploadService.createContext("/ph/upload", exchange -> {
         try (InputStream in = exchange.getRequestBody()) {
            uploads.add(new String(in.readAllBytes(), "UTF-8"));
         }
         // Answers 201 with length -1, meaning no response body, then closes the exchange.
         exchange.sendResponseHeaders(201, -1);
         exchange.close();
      });
      uploadService.start();
      // Set here, before the collector is built later in this method, so uploads reach the local
      // server's actual port.
      System.setProperty(UploadServiceBuilder.UPLOAD_URL_PROPERTY,
            "http://127.0.0.1:" + uploadService.getAddress().getPort() + "/ph/upload");

      scheduler = Executors.newSingleThreadScheduledExecutor();
      // The token proxy lists no methods, so every call on it answers null or false.
      HmsPhoneHomeDataProvider dataProvider = answering(HmsPhoneHomeDataProvider.class,
            "getHmsUuid", "hms-uuid-1", "getToken", answering(SamlToken.class));
      ReplicationStatsRepository statsRepository = answering(ReplicationStatsRepository.class);
      // The uuid from getHmsUuid and the "TESTING" string reappear as collectorInstanceId and
      // environment in the payload test.
      collector = new HmsPhoneHomeCollector(dataProvider, scheduler, null,
            new ReplicationStatsResourceSender(statsRepository), 3600, 3600, 1000, "TESTING",
            "https://127.0.0.1/lookupservice/sdk", new ProxySettings(null, null, 0, null, null));
   }

   @AfterEach
   void tearDown() {
      // The collector is stopped before its scheduler and the upload server go away.
      collector.stop();
      scheduler.shutdownNow();
      uploadService.stop(0);
      System.clearProperty(UploadServiceBuilder.UPLOAD_URL_PROPERTY);
      // Cleared so that the CEIP setting made by one test does not carry over into the next.
      System.clearProperty(CeipConfigProviderImpl.CEIP_ENABLED_PROPERTY);
   }

   @Test
   void startedCollectorUploadsResourcesInOnePayload() throws Exception {
      collector.start();

      collector.sendResources(new HbrServerResource("hbr-1", "9.0", 7L, "hms-uuid-1"),
            new HbrServerResource("hbr-2", "9.0", 7L, "hms-uuid-1"));

      // Both resources passed in one call must arrive as a single upload, with two items in the
      // order given.
      assertEquals(1, uploads.size());
      JsonNode doc = new ObjectMapper().readTree(uploads.get(0));
      assertEquals("hms-uuid-1", doc.get("collectorInstanceId").asText());
      assertEquals("TESTING", doc.get("environment").asText());
      assertEquals(2, doc.get("items").size());
      assertEquals("vr_hbrserver", doc.get("items").get(0).get("type").asText());
      assertEquals("hbr-2", doc.get("items").get(1).get("id").asText());
   }

   @Test
   void nothingIsUploadedBeforeStart() {
      // Without start, sending resources must not reach the server at all.
      collector.sendResources(new HbrServerResource("hbr-1", "9.0", 7L, "hms-uuid-1"));

      assertTrue(uploads.isEmpty());
   }

   @Test
   void collectorIsDisabledBeforeStart() {
      assertFalse(collector.isEnabled());
   }

   @Test
   void finishedTaskIsUploadedAsOperationWithItsPhoneHomeName() throws Exception {
      // CEIP is enabled before start, because this test expects the operation to be uploaded.
      System.setProperty(CeipConfigProviderImpl.CEIP_ENABLED_PROPERTY, "true");
      collector.start();
      VrOperationsSender sender = new VrOperationsSender(collector);
      Calendar start = Calendar.getInstance();

      // The test expects the task type RecoverReplicatedVmTask to be reported with op_type
      // "Failover", and the item id to be the HMS uuid and task id joined by "|":
      // "hms-uuid-1|HmsTask-7".
      sender.onApplicationEvent(new HmsTaskFinishedEvent("HmsTask-7", "Recover", "GID-1", "RecoverReplicatedVmTask",
            null, null, false, start, start, Calendar.getInstance(), null, true, null));

      // Operations are buffered and go out with the next periodic upload (1 s in tests).
      long deadline = System.currentTimeMillis() + 10_000;
      // Polls every 50 ms and gives up after 10 s, so a missing upload fails the size check below
      // instead of hanging.
      while (uploads.isEmpty() && System.currentTimeMillis() < deadline) {
         Thread.sleep(50);
      }
      assertEquals(1, uploads.size());
      JsonNode item = new ObjectMapper().readTree(uploads.get(0)).get("items").get(0);
      assertEquals("hms-uuid-1|HmsTask-7", item.get("id").asText());
      assertEquals("Failover", findAttribute(item, "op_type"));
      assertEquals("success", findAttribute(item, "result"));
   }

   /**
    * Attributes are an array of key/value objects whose value is nested one level deeper under
    * "value"; a missing key fails with the whole resource in the message.
    */
   private static String findAttribute(JsonNode resource, String key) {
      for (JsonNode kv : resource.get("attributes")) {
         if (kv.get("key").asText().equals(key)) {
            return kv.get("value").get("value").asText();
         }
      }
      throw new AssertionError("no attribute " + key + " in " + resource);
   }
}
