/*
 * Tests HmsConfigService against XML files written into a JUnit temporary directory: each test
 * writes one file through write, builds the service from the returned path and checks either the
 * settings read back or the ConfigurationException thrown. Together the tests fix which elements
 * become settings, how values are trimmed, when the database password is decoded and which files
 * are rejected.
 */
package com.vmware.hms.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HmsConfigServiceTest {

   @TempDir
   Path dir;

   /**
    * Every call writes to the same file name, so a second call in one test overwrites the first
    * file; the returned path is what the HmsConfigService constructor takes.
    */
   private String write(String xml) throws IOException {
      Path file = dir.resolve("hms-configuration.xml");
      Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
      return file.toString();
   }

   @Test
   void loadsEachChildOfConfigAsTrimmedSetting() throws Exception {
      // The port is written as " 8123 " with spaces and still reads as 8123, because values are
      // trimmed; the empty element counts as a setting whose value is the empty string, while an
      // element that is absent gives null.
      HmsConfigService config = new HmsConfigService(write(
            "<config>\n  <hms-port> 8123 </hms-port>\n  <hms-usessl>true</hms-usessl>\n"
                  + "  <hms-eventlog-maxage>604800000</hms-eventlog-maxage>\n  <empty></empty>\n</config>"));

      assertEquals(8123, config.getIntProperty("hms-port"));
      assertTrue(config.getBooleanProperty("hms-usessl"));
      assertEquals(604800000L, config.getLongProperty("hms-eventlog-maxage"));
      assertTrue(config.hasProperty("empty"));
      assertEquals("", config.getProperty("empty"));
      assertFalse(config.hasProperty("missing"));
      assertNull(config.getProperty("missing"));
   }

   @Test
   void nestedElementsAreNotSettings() throws Exception {
      HmsConfigService config = new HmsConfigService(write(
            "<config><outer><inner>x</inner></outer></config>"));

      // Only direct children of config become settings: outer reads as the text "x" nested inside
      // it, and inner is not a setting of its own.
      assertEquals("x", config.getProperty("outer"));
      assertFalse(config.hasProperty("inner"));
   }

   @Test
   void databasePasswordIsStoredBase64Encoded() throws Exception {
      HmsConfigService config = new HmsConfigService(write(
            "<config><hms-db-password>czNjcmV0IQ==</hms-db-password><hms-keystore-password>czNjcmV0IQ==</hms-keystore-password></config>"));

      // Only hms-db-password is decoded on load; the keystore password holding the same encoded
      // text comes back unchanged, and a value given to setProperty is returned as given, with no
      // decoding.
      assertEquals("s3cret!", config.getProperty("hms-db-password"));
      assertEquals("czNjcmV0IQ==", config.getProperty("hms-keystore-password"));

      config.setProperty("hms-db-password", "plain");
      assertEquals("plain", config.getProperty("hms-db-password"));
   }

   @Test
   void databasePasswordIsDecodedOnlyOnce() throws Exception {
      // "SGVsbG8h" is itself the base64 encoding of "Hello!"
      HmsConfigService config = new HmsConfigService(write("<config><hms-db-password>U0dWc2JHOGg=</hms-db-password></config>"));

      // The result is still base64 text, which shows that decoding is applied once and not
      // repeated until the text stops being base64.
      assertEquals("SGVsbG8h", config.getProperty("hms-db-password"));
   }

   @Test
   void databasePasswordThatIsNoBase64IsTakenAsItIs() throws Exception {
      HmsConfigService config = new HmsConfigService(write("<config><hms-db-password>pa$$</hms-db-password></config>"));

      // The value contains '$', which is outside the base64 alphabet, so it is returned unchanged
      // instead of failing the load.
      assertEquals("pa$$", config.getProperty("hms-db-password"));
   }

   @Test
   void missingFileIsAConfigurationError() {
      assertThrows(ConfigurationException.class,
            () -> new HmsConfigService(dir.resolve("absent.xml").toString()));
   }

   @Test
   void otherRootElementIsAConfigurationError() throws Exception {
      String path = write("<settings><hms-port>8123</hms-port></settings>");

      // A well-formed file is still rejected when its root element is not config.
      assertThrows(ConfigurationException.class, () -> new HmsConfigService(path));
   }

   @Test
   void malformedXmlIsAConfigurationError() throws Exception {
      String path = write("<config><hms-port>8123</config>");

      // The hms-port element is never closed, so the XML does not parse.
      assertThrows(ConfigurationException.class, () -> new HmsConfigService(path));
   }
}
