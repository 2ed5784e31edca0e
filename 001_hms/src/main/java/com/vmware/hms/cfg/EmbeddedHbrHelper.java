/*
 * If the flag text parses as true, the constructor reads the embedded server's uuid from a fixed
 * file and keeps it; otherwise the file is never read. The read retries up to MAX_ATTEMPTS times,
 * sleeping SLEEP ms after each failed open or read, so construction can block for about 30 × 2000
 * ms = 60 s before throwing RuntimeException. isEmbeddedHbr compares a given uuid with the stored
 * one, and only when the feature is enabled.
 */
package com.vmware.hms.cfg;

import java.io.FileInputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acquires and holds necessary data for reacting on embedded HBR.
 * <p>
 * If embedded HBR is not enabled, the UUID will not be retrieved.
 */
public class EmbeddedHbrHelper {

   private static final Logger log = LoggerFactory.getLogger("hms.configuration");   // TODO: define somewhere else

   protected static final String UUID_CONF = "/etc/vmware/hbrsrv.uuid.conf";

   protected static final int MAX_ATTEMPTS = 30;
   protected static final int SLEEP = 2000;

   protected final boolean embeddedHbrEnabled;
   protected final String hbrUuid;

   public EmbeddedHbrHelper(String hbrEnabled) {
      // A null flag, or any text other than true in some letter case, disables the feature with no
      // file access.
      this.embeddedHbrEnabled = Boolean.parseBoolean(hbrEnabled);
      this.hbrUuid = embeddedHbrEnabled ? retrieveEmbeddedHbrUuid() : "";
   }

   /**
    * Is embedded HBR enabled?
    *
    * @return this node uses embedded hbr
    */
   public boolean isEmbeddedHbrEnabled() {
      return embeddedHbrEnabled;
   }

   /**
    * Current embedded HBR UUID.
    *
    * @return server uuid of embedded hbr
    */
   public String getHbrUuid() {
      return hbrUuid;
   }

   /**
    * Test if param uuid matches with embedded HBR uuid
    *
    * @param hbrUuid string uuid (might be null)
    * @return true if uuid is uuid of embedded HBR (& embedded is enabled)
    */
   public boolean isEmbeddedHbr(String hbrUuid) {
      // The enabled check comes first, and a null argument simply fails equalsIgnoreCase, giving
      // false; letter case is ignored, as the file may hold either case.
      if (embeddedHbrEnabled && this.hbrUuid.equalsIgnoreCase(hbrUuid)) {
         return true;
      }
      return false;
   }

   /**
    * Test if param uuid matches with embedded HBR uuid
    *
    * @param hbrUuid uuid object (might be null)
    * @return true if uuid is uuid of embedded HBR (& embedded is enabled)
    */
   public boolean isEmbeddedHbr(UUID hbrUuid) {
      // UUID.toString yields lowercase hex while the file may hold either case; the string overload
      // compares without regard to letter case.
      return isEmbeddedHbr(hbrUuid == null ? null : hbrUuid.toString());
   }

   /**
    * Read embedded HBR uuid
    *
    * @return uuid of embedded HBR
    */
   protected String retrieveEmbeddedHbrUuid() {
      log.info("Reading embedded VR Server UUID from " + UUID_CONF);
      for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
         try {
            FileInputStream inputStream = new FileInputStream(UUID_CONF);
            try {
               String uuid = IOUtils.toString(inputStream).trim();
               // Only hex digits and hyphens are accepted. Text that is read but does not match
               // raises an exception, so the sleep happens before the next attempt.
               if (uuid.matches("[0-9a-fA-F\\-]+")) {
                  log.info("Embedded HBR UUID is: " + uuid);
                  return uuid;
               }
               throw new IllegalStateException("Invalid VR Server uuid in " + UUID_CONF);
            } finally {
               inputStream.close();
            }
         } catch (Exception e) {
            try {
               // An interrupt ends the attempts, with the interrupt flag restored.
               Thread.sleep(SLEEP);
            } catch (InterruptedException ex) {
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
      throw new RuntimeException("Could not read VR Server uuid from " + UUID_CONF);
   }
}
