/*
 * Tests run against one site that InProcessSite starts before any test and closes after all of
 * them. The static fields share that site, one HMS client and one client of the site's VC endpoint
 * across tests. The login tests first get a VC session through vcLogin, then hand its key to the
 * HMS SessionManager on a client of their own. Each of those clients is shut down in a finally
 * block, so no test's login reaches the shared client.
 */
package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.response.filter.I18nResponseFilterHelper;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.TypedElementDescription;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server's Spring context the way App does, against a host stand-in started in this
 * process and a PostgreSQL database (InProcessSite), then calls the running server through the
 * remote-call runtime: ServiceInstance content and ping, and a login with the stand-in's
 * credentials (through a VC session, as the plug-in logs in) and with a session the VC never gave.
 */
class ServerStartTest {

   /**
    * These credentials are the ones the site's VC endpoint accepts, so vcLogin(USER, PASSWORD)
    * returns a session and a wrong password raises InvalidLogin.
    */
   private static final String USER = InProcessSite.USER;
   private static final String PASSWORD = InProcessSite.PASSWORD;

   private static InProcessSite site;
   /**
    * This client is never logged in; only content and ping go through it.
    */
   private static Client client;
   /**
    * This client talks to the site's /sdk endpoint and trusts only the thumbprint that
    * site.standIn reports.
    */
   private static Client vcClient;

   @BeforeAll
   static void startServer() throws Exception {
      // The site must start first, because both clients are built from its port and thumbprint.
      site = InProcessSite.start();
      client = site.newHmsClient();
      vcClient = Client.Factory.createClient(new URI("https://127.0.0.1:" + site.standIn.getPort() + "/sdk"),
            version8.class, InProcessSite.clientConfiguration(site.standIn.getThumbprint()));
   }

   @AfterAll
   static void stopServer() throws Exception {
      // Each field is checked for null because startServer can fail part way, leaving later fields
      // unset; the clients are shut down before the site closes.
      if (client != null) {
         client.shutdown();
      }
      if (vcClient != null) {
         vcClient.shutdown();
      }
      if (site != null) {
         site.close();
      }
   }

   @Test
   void serviceInstanceAnswersContentAndPing() {
      // These calls go through the shared client, which has no HMS session.
      ServiceInstance si = serviceInstance();
      ServiceInstanceContent content = si.getContent();
      assertEquals("site1", content.getSiteName());
      assertNotNull(content.getSessionManager());
      si.ping();
   }

   @Test
   void loginWithTheStandInCredentials() throws Exception {
      // The VC issues the session here; loginByVcSessionId then passes its key and user name to
      // HMS, which checks them against that VC.
      com.vmware.vim.binding.vim.UserSession vcSession = vcLogin(USER, PASSWORD);
      // The test uses its own client so that the shared client never holds an HMS session.
      Client own = site.newHmsClient();
      try {
         UserSession session = InProcessSite.sessionManager(own).loginByVcSessionId(vcSession.key, vcSession.userName, null);
         assertNotNull(session.key);
         assertEquals(USER, session.userName);
      } finally {
         own.shutdown();
      }
   }

   @Test
   void secondLoginOnTheSameSessionIsAlreadyLoggedIn() throws Exception {
      com.vmware.vim.binding.vim.UserSession vcSession = vcLogin(USER, PASSWORD);
      Client own = site.newHmsClient();
      try {
         SessionManager sm = InProcessSite.sessionManager(own);
         // The first login succeeds, so the client already has a session when the same call is
         // repeated below.
         sm.loginByVcSessionId(vcSession.key, vcSession.userName, null);
         // The declared fault, not a converted HmsRuntimeFault.
         assertThrows(AlreadyLoggedIn.class, () -> sm.loginByVcSessionId(vcSession.key, vcSession.userName, null));
      } finally {
         own.shutdown();
      }
   }

   @Test
   void loginIsRefusedWithWrongCredentials() throws Exception {
      // The VC itself rejects the bad password before HMS is involved, so InvalidLogin comes out
      // of vcLogin.
      assertThrows(InvalidLogin.class, () -> vcLogin(USER, "wrong"));
      Client own = site.newHmsClient();
      try {
         // A session the VC does not know: refused, with the VC's InvalidLogin as the cause.
         CannotVerifyCredentialsFault refused = assertThrows(CannotVerifyCredentialsFault.class,
               () -> InProcessSite.sessionManager(own).loginByVcSessionId(UUID.randomUUID().toString(), USER, null));
         // The message shows the actual cause, so a failure reports which fault HMS wrapped.
         assertTrue(refused.getFaultCause() instanceof InvalidLogin, "cause: " + refused.getFaultCause());
      } finally {
         own.shutdown();
      }
   }

   @Test
   void describesEachEventWithALabelAndSummaryFromTheMessageCatalogs() throws Exception {
      // This client is logged in before the event descriptions are read.
      Client own = site.newLoggedInHmsClient();
      try {
         TypedElementDescription[] events = InProcessSite.serviceInstance(own).getDescription().getEventInfo();
         // The event key is passed as the failure message, so a failed assertion names the event
         // whose label or summary still equals the filter's marker value.
         assertEquals(36, events.length);
         for (TypedElementDescription event : events) {
            assertNotEquals(I18nResponseFilterHelper.LOCALIZED_BY_I18N_FILTER, event.getLabel(), event.getKey());
            assertNotEquals(I18nResponseFilterHelper.LOCALIZED_BY_I18N_FILTER, event.getSummary(), event.getKey());
         }
         // If no event has this key, get() throws NoSuchElementException and the test fails there.
         assertEquals("Remote site down: site name", Arrays.stream(events)
               .filter(e -> e.getKey().equals("com.vmware.vcHms.remoteSiteDownEvent")).findFirst().get().getSummary());
      } finally {
         own.shutdown();
      }
   }

   private static ServiceInstance serviceInstance() {
      return InProcessSite.serviceInstance(client);
   }

   private static com.vmware.vim.binding.vim.UserSession vcLogin(String user, String password) {
      // The ServiceInstance reference is fixed, and the SessionManager reference is read from its
      // content; each call logs in again on the shared vcClient.
      com.vmware.vim.binding.vim.ServiceInstance vcSi = vcClient.createStub(
            com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null));
      com.vmware.vim.binding.vim.SessionManager sm = vcClient.createStub(
            com.vmware.vim.binding.vim.SessionManager.class, vcSi.getContent().getSessionManager());
      return sm.login(user, password, null);
   }
}
