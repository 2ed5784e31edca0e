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
 * writes it from the class-path hms-configuration.xml with the given service account file and keeps
 * what was there; close puts that back.
 */
final class ApplianceConf implements AutoCloseable {

   static final Path CONF_DIR = Paths.get("/opt/vmware/hms/conf");
   static final Path CONFIG = CONF_DIR.resolve("hms-configuration.xml");

   private final Path saved;

   ApplianceConf(Path dir, Path serviceAccountFile) throws Exception {
      Files.createDirectories(CONF_DIR);
      if (Files.exists(CONFIG)) {
         saved = dir.resolve("hms-configuration.xml.saved");
         Files.copy(CONFIG, saved, StandardCopyOption.REPLACE_EXISTING);
      } else {
         saved = null;
      }
      try (InputStream in = ApplianceConf.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         final String conf = new String(in.readAllBytes(), StandardCharsets.UTF_8)
               .replaceAll("<hms-sa-file>[^<]*</hms-sa-file>", "<hms-sa-file>" + serviceAccountFile + "</hms-sa-file>");
         Files.write(CONFIG, conf.getBytes(StandardCharsets.UTF_8));
      }
   }

   @Override
   public void close() throws Exception {
      if (saved != null) {
         Files.copy(saved, CONFIG, StandardCopyOption.REPLACE_EXISTING);
      } else {
         Files.deleteIfExists(CONFIG);
      }
   }
}
