/*
 * Tests how the site-rename handler updates the stored entry of the one paired site. A proxy
 * repository finds that entry only by its UUID, records each update and fails on any other call.
 * The handler receives it by reflection in setUp, which also resets the peer's names before every
 * test. The tests cover a full rename through handleEvent, a rename without a VC site name, and an
 * unknown site.
 */
package com.vmware.hms.eventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.event.site.SiteNameChangedEvent;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SiteNameChangedEventHandlerTest {

   /**
    * A new UUID, peer and update list for each test instance, so nothing carries over between
    * tests.
    */
   private final UUID peerUuid = UUID.randomUUID();
   private final HmsServerEntity peer = new HmsServerEntity();
   private final List<HmsServerEntity> updated = new ArrayList<>();
   private SiteNameChangedEventHandler handler;

   /** Repository holding the one paired site; records what is written back. */
   private HmsServerRepository repository() {
      return (HmsServerRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HmsServerRepository.class}, (proxy, method, args) -> {
               // Calls are dispatched by method name; any method other than findByUUID and update
               // throws, so an unexpected repository call fails the test.
               switch (method.getName()) {
                  case "findByUUID":
                     // Matches only a UUID equal to peerUuid, while the event carries it as a
                     // string, so the lookup succeeds only when the handler passes an equal UUID.
                     return peerUuid.equals(args[0]) ? peer : null;
                  case "update":
                     updated.add((HmsServerEntity) args[0]);
                     return args[0];
                  default:
                     throw new UnsupportedOperationException(method.getName());
               }
            });
   }

   @BeforeEach
   void setUp() throws Exception {
      peer.setServer(new VmomiServerEntity());
      peer.setServerName("Site B");
      peer.setPairedVcSiteName("vc-b");
      handler = new SiteNameChangedEventHandler();
      Field f = SiteNameChangedEventHandler.class.getDeclaredField("hmsServerRepository");
      f.setAccessible(true);
      f.set(handler, repository());
   }

   @Test
   void pairedSiteTakesNewSiteAndVcSiteNames() throws Exception {
      // get waits on the returned future; exactly one update is then expected.
      handler.handleEvent(new SiteNameChangedEvent(peerUuid.toString(), 2L, "Site B2", "vc-b2")).get();

      assertEquals("Site B2", peer.getServerName());
      assertEquals("vc-b2", peer.getPairedVcSiteName());
      assertEquals(1, updated.size());
   }

   @Test
   void missingVcSiteNameKeepsTheStoredOne() {
      // The three-argument event gives no VC site name; updatePeerSite returns true and changes
      // only the server name.
      assertTrue(handler.updatePeerSite(new SiteNameChangedEvent(peerUuid.toString(), 3L, "Site B3")));

      assertEquals("Site B3", peer.getServerName());
      assertEquals("vc-b", peer.getPairedVcSiteName());
   }

   @Test
   void unknownSiteChangesNothing() {
      // A random UUID finds no site: the method returns false, the name stays "Site B" and nothing
      // is written.
      assertFalse(handler.updatePeerSite(new SiteNameChangedEvent(UUID.randomUUID().toString(), 1L, "Other")));

      assertEquals("Site B", peer.getServerName());
      assertTrue(updated.isEmpty());
   }
}
