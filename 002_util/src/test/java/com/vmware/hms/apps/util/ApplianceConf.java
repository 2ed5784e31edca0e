package com.vmware.hms.apps.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The appliance configuration at the path the commands read it from when no -config reaches them
 * (/opt/vmware/hms/conf/hms-configuration.xml, as on an appliance; the tests run as root). open
 * writes it from the class-path hms-configuration.xml with the given service account file and key
 * store password (TestCerts.PASSWORD) and keeps what was there, with the configuration lock
 * (config.lock); close puts both back.
 */
final class ApplianceConf implements AutoCloseable {

   static final Path CONF_DIR = Paths.get("/opt/vmware/hms/conf");
   static final Path CONFIG = CONF_DIR.resolve("hms-configuration.xml");
   static final Path LOCK = CONF_DIR.resolve("config.lock");

   private final Path saved;
   private final Path savedLock;

   ApplianceConf(Path dir, Path serviceAccountFile) throws Exception {
      Files.createDirectories(CONF_DIR);
      if (Files.exists(CONFIG)) {
         saved = dir.resolve("hms-configuration.xml.saved");
         Files.copy(CONFIG, saved, StandardCopyOption.REPLACE_EXISTING);
      } else {
         saved = null;
      }
      if (Files.exists(LOCK)) {
         savedLock = dir.resolve("config.lock.saved");
         Files.copy(LOCK, savedLock, StandardCopyOption.REPLACE_EXISTING);
      } else {
         savedLock = null;
      }
      try (InputStream in = ApplianceConf.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         final String conf = new String(in.readAllBytes(), StandardCharsets.UTF_8)
               .replaceAll("<hms-sa-file>[^<]*</hms-sa-file>", "<hms-sa-file>" + serviceAccountFile + "</hms-sa-file>")
               .replaceAll("<hms-keystore-password>[^<]*</hms-keystore-password>",
                     "<hms-keystore-password>" + TestCerts.PASSWORD + "</hms-keystore-password>");
         Files.write(CONFIG, conf.getBytes(StandardCharsets.UTF_8));
      }
   }

   @Override
   public void close() throws Exception {
      if (saved != null) {
         Files.write(CONFIG, Files.readAllBytes(saved));
      } else {
         Files.deleteIfExists(CONFIG);
      }
      if (savedLock != null) {
         Files.write(LOCK, Files.readAllBytes(savedLock)); // in place: it keeps its owner (va-util runs as vrms)
      } else {
         Files.deleteIfExists(LOCK);
      }
   }
}
