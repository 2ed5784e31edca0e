/*
 * Loads the configuration file and the META-INF/application resource bundle from the test
 * classpath and checks that the shipped settings parse, name the local machine and include the
 * keys the server reads.
 */
package com.vmware.hms.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.persistence.impl.HibernateDbType;

import java.io.File;
import java.net.URI;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/** The configuration shipped with the server loads and names only this machine. */
class ShippedConfigurationTest {

   @Test
   void shippedConfigurationLoadsAndPointsAtLocalhost() throws Exception {
      File file = new File(getClass().getResource("/hms-configuration.xml").toURI());
      HmsConfigService config = new HmsConfigService(file.getPath());

      assertEquals(HibernateDbType.PGSQL, HibernateDbType.fromValue(config.getProperty("javax-persistence-database")));
      assertTrue(config.getProperty("javax-persistence-jdbc-url").startsWith("jdbc:postgresql://127.0.0.1:"));
      assertEquals("127.0.0.1", new URI(config.getProperty("hms-ls-url")).getHost());
      assertTrue(config.getIntProperty("hms-port") > 0);
      assertEquals(2, config.getProperty("hms-ssl-enabled-protocols").split(",").length);
   }

   @Test
   void applicationResourcesHoldTheKeysTheServerReads() {
      ResourceBundle bundle = ResourceBundle.getBundle("META-INF/application");
      for (String key : new String[] { "application.build", "application.version", "application.name",
         "application.apiversion", "application.isOfficialBuild" }) {
         // getString throws for an absent key, so a missing key fails the test there; the key is
         // passed as the message so the failure names it.
         assertNotNull(bundle.getString(key), key);
      }
   }
}
