/*
 * Starts the plug-in once for all tests, as the host would. An adaptor receives an in-memory
 * endpoint configuration store and an SSL service over an empty trust store, then builds the
 * factory whose Spring context the tests use. Settings saved through the PluginConfig scripting
 * object are checked in that store. One test starts a second context over a separate store and
 * afterwards points the plug-in's shared state back at the first context. The last test drives
 * token renewal with an SSO client whose token methods are overridden.
 */
package com.vmware.hms.o11n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import com.vmware.hms.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.hms.o11n.connection.impl.cis.RenewableSamlToken;
import com.vmware.hms.o11n.connection.impl.cis.SSOClient;
import com.vmware.hms.o11n.model.ConfigurationSettings;
import com.vmware.hms.o11n.model.PluginConfig;
import com.vmware.hms.o11n.util.ApplicationContextProvider;
import com.vmware.o11n.plugin.sdk.host.MemoryEndpointConfigurationService;
import com.vmware.o11n.plugin.sdk.host.TrustStoreSslService;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/** Drives the plug-in through its adaptor and factory, as the orchestration host does. */
class HmsPluginFactoryTest {

   /**
    * Shared by all tests; the settings tests read it directly to see what was stored.
    */
   private static MemoryEndpointConfigurationService endpoints;
   private static HmsPluginFactory factory;

   @BeforeAll
   static void startPlugin() throws Exception {
      // An empty trust store of the platform's default type; loading with null creates it empty
      // instead of reading a file.
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      endpoints = new MemoryEndpointConfigurationService();
      HmsPluginAdaptor adaptor = new HmsPluginAdaptor();
      // These are service names the adaptor looks up; both are added before the factory is built.
      adaptor.addHostService("endpointConfigurationService", endpoints);
      adaptor.addHostService("sslService", new TrustStoreSslService(trust));
      // The factory's context stays open until unloadPlugin closes it.
      factory = (HmsPluginFactory) adaptor.createPluginFactory(new UserToken("admin@local", "secret"));
   }

   /**
    * As the host unloads a plug-in: the plug-in's context is closed, so
    * the objects other contexts in this JVM configure (@Configurable) are no longer wired from it.
    */
   @AfterAll
   static void unloadPlugin() {
      // Null if startPlugin failed before the factory was created.
      if (factory != null) {
         ((ConfigurableApplicationContext) factory.getApplicationContext()).close();
      }
   }

   @Test
   void connectionSettingsAreSavedAndReadBack() throws Exception {
      // The settings start from stored values, or from defaults where nothing is stored; max
      // connections here still equals the default.
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      ConfigurationSettings settings = config.getConfigurationSettings();
      assertEquals(ConnectionConfiguration.DEFAULT_MAX_CONNECTIONS, settings.getMaxConnections());

      settings.setMaxConnections(9);
      settings.setSessionTimeout(600);
      settings.setConnectTimeout(5000);
      // Writes the values into the endpoint store as strings, so 9 is read back as "9".
      config.saveConfigurationSettings(settings);

      IEndpointConfiguration stored = endpoints.getEndpointConfiguration(ConnectionConfiguration.CONNECTION_CONFIG_NAME);
      assertEquals("9", stored.getString(ConnectionConfiguration.MAX_CONNECTIONS));
      // A fresh read of the settings sees the saved session timeout of 600.
      assertEquals(Integer.valueOf(600), config.getConfigurationSettings().getSessionTimeout());
   }

   @Test
   void settingsOutOfRangeAreRefusedAndNothingIsStored() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      ConfigurationSettings settings = config.getConfigurationSettings();
      // The stored value, kept to compare against after the refused save.
      int before = settings.getSessionTimeout();
      // 299 is out of range, so the save below throws IllegalArgumentException.
      settings.setSessionTimeout(299);
      assertThrows(IllegalArgumentException.class, () -> config.saveConfigurationSettings(settings));
      // The stored timeout is unchanged, so the check runs before anything is written.
      assertEquals(String.valueOf(before), endpoints.getEndpointConfiguration(ConnectionConfiguration.CONNECTION_CONFIG_NAME)
            .getString(ConnectionConfiguration.SESSION_TIMEOUT));
   }

   @Test
   void storedConnectionSettingsWithoutSomeKeysStartWithTheirDefaults() throws Exception {
      // A second store that holds only max connections, used to check that missing keys take their
      // defaults when the configuration loads.
      MemoryEndpointConfigurationService stored = new MemoryEndpointConfigurationService();
      IEndpointConfiguration entry = stored.newEndpointConfiguration(ConnectionConfiguration.CONNECTION_CONFIG_NAME);
      entry.setString(ConnectionConfiguration.MAX_CONNECTIONS, "9");
      stored.saveEndpointConfiguration(entry);
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      HmsPluginAdaptor adaptor = new HmsPluginAdaptor();
      adaptor.addHostService("endpointConfigurationService", stored);
      adaptor.addHostService("sslService", new TrustStoreSslService(trust));
      ConfigurableApplicationContext context = null;
      try {
         // Starts a second context over this store, separate from the factory's context.
         context = (ConfigurableApplicationContext) adaptor.getApplicationContext();
         ConnectionConfiguration loaded = context.getBean(ConnectionConfiguration.class);
         // 9 is parsed from the stored string; the other two values were never stored and take
         // their defaults.
         assertEquals(9, loaded.getMaxConnections());
         assertEquals(ConnectionConfiguration.DEFAULT_SESSION_TIMEOUT, loaded.getSessionTimeout());
         assertEquals(ConnectionConfiguration.DEFAULT_CONNECTION_TIMEOUT, loaded.getConnectTimeout());
      } finally {
         if (context != null) {
            context.close();
         }
         // The plug-in's statics name this class's plug-in again.
         ApplicationContext own = factory.getApplicationContext();
         // Runs init on the first context's configuration bean again and gives the provider that
         // context back, undoing what the second context set.
         own.getBean(ConnectionConfiguration.class).init();
         own.getBean(ApplicationContextProvider.class).setApplicationContext(own);
      }
   }

   @Test
   void noConfiguredVcMeansNoSites() {
      // Nothing is configured to list sites from, so both the child lookup under the inventory
      // root and a find-all query with empty text return no sites.
      assertTrue(factory.findChildrenInRelation(new InventoryRef("Inventory", factory.getInventoryId()), "Site").isEmpty());
      assertTrue(factory.findAll("Site", "").getElements().isEmpty());
   }

   /**
    * A dynamic proxy that answers only getStartTime and getExpirationTime with the given
    * millisecond times; every other method returns null.
    */
   private static SamlToken token(long start, long expiry) {
      return (SamlToken) Proxy.newProxyInstance(SamlToken.class.getClassLoader(), new Class<?>[] { SamlToken.class },
            (proxy, method, args) -> method.getName().equals("getStartTime") ? new Date(start)
                  : method.getName().equals("getExpirationTime") ? new Date(expiry) : null);
   }

   @Test
   void tokenRenewalAsksForTheTokenLifetimeInSeconds() throws Exception {
      // The registration passed to SSOClient, with an admin endpoint and a wsTrust endpoint, both
      // on the loopback address.
      ServiceRegistration.Info sso = new ServiceRegistration.Info();
      sso.serviceEndpoints = new ServiceRegistration.Endpoint[] {
            new ServiceRegistration.Endpoint(URI.create("https://127.0.0.1/sso-adminserver/sdk"),
                  new ServiceRegistration.EndpointType("vmomi", "com.vmware.cis.cs.identity.admin"), null, null),
            new ServiceRegistration.Endpoint(URI.create("https://127.0.0.1/sts/STSService"),
                  new ServiceRegistration.EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso"), null, null) };
      long now = System.currentTimeMillis();
      // Ten minutes long and due now, so its renewal runs at once.
      SamlToken token = token(now - 600_000L, now);
      // Completed by the overridden setTokenDuration, so the test can wait for the value that was
      // asked for.
      CompletableFuture<Long> requested = new CompletableFuture<>();
      // The overrides return the fake tokens and capture the requested duration.
      SSOClient client = new SSOClient(sso) {
         @Override
         public SamlToken lastToken() {
            return token;
         }

         @Override
         public void setTokenDuration(long tokenDuration) {
            requested.complete(tokenDuration);
         }

         @Override
         public SamlToken refresh() {
            // The renewed token lasts one hour from now.
            return token(now, now + 3_600_000L);
         }
      };
      RenewableSamlToken renewable = new RenewableSamlToken(client);
      renewable.start();
      try {
         // The lifetime is expiry minus start, 600,000 ms, requested as 600 seconds; the wait
         // gives up after ten seconds.
         assertEquals(600L, requested.get(10, TimeUnit.SECONDS));
      } finally {
         // Stops the renewal so it does not keep running after the test.
         renewable.destroy();
      }
   }
}
