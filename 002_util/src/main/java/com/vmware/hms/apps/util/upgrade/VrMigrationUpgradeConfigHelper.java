/*
 * Static steps that move HMS configuration and database records from SHA-1 to SHA-256 certificate
 * thumbprints, plus two small config edits. Each thumbprint lookup opens a TLS connection with its
 * own trust manager, which compares the peer's leaf certificate with the SHA-1 thumbprint already
 * stored and captures its SHA-256 thumbprint. updateHmsConfigFile does this for the local VC and
 * lookup service entries in the XML file and keeps a backup copy before rewriting it.
 * reconfigureHmsPairing does it for each remote HMS record in the database and returns the records
 * it could not patch.
 */
package com.vmware.hms.apps.util.upgrade;

import com.vmware.hms.configtool.ConfigurationProcessor;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.ConfigUtils;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.SslUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class VrMigrationUpgradeConfigHelper {
   private static final String HMS_CONFIG_FILE =
      "/opt/vmware/upgrade/oldvr/hms-configuration.xml";
   private static final String HMS_BACKUP_CONFIG_FILE =
      "/opt/vmware/upgrade/oldvr/hms-configuration-backup.xml";

   private VrMigrationUpgradeConfigHelper() {
   }

   // Get the sha2 thumbprint of localVc and validate sha1 thumbprint
   private static String getLocalVcSha2Thumbprint(String uri, final String thumbprint)
      throws Exception {
      URLConnection connection = null;
      // Carries the SHA-256 value out of the trust manager callback, which runs during the
      // handshake.
      final AtomicReference ref = new AtomicReference();
      try {
         URL url = new URL("https://" + uri);
         connection = url.openConnection();
         HttpsURLConnection sslConn = (HttpsURLConnection) connection;

         sslConn.setHostnameVerifier((hostname, session) -> true);

         SSLContext sc =
            SSLContext.getInstance(DefaultConfiguration.getInstance()
               .getSslContextProtocol());
         sc.init(null, new TrustManager[] { new X509TrustManager() {

            public void checkClientTrusted(X509Certificate[] chain, String authType)
               throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
               throws CertificateException {
               String sha2Thumbprint = null;
               String sha1Thumbprint = null;
               try {
                  sha2Thumbprint = SslUtil.calcThumbprint(chain[0], "SHA-256");
                  sha1Thumbprint = SslUtil.calcThumbprint(chain[0], "SHA1");
                  ref.set(sha2Thumbprint);

                  if (!Objects.equals(thumbprint, sha1Thumbprint)) {
                     throw new RuntimeException("Provided thumbprint: " + thumbprint
                        + " differs from actual VC SHA1 thumbprint");
                  }
               } catch (NoSuchAlgorithmException e) {
                  throw new RuntimeException(e);
               }
            }

            public X509Certificate[] getAcceptedIssuers() {
               return null;
            }
         } }, new SecureRandom());

         sslConn.setSSLSocketFactory(sc.getSocketFactory());
         // Reading the input stream forces the handshake, and with it the thumbprint check.
         connection.getInputStream();
      } finally {
         ((HttpsURLConnection) connection).disconnect();
      }
      return (String) ref.get();
   }

   /***
    * Get the sha2 thumbprint of the appliance side HMS cert
    *
    * @param uri
    * @return
    * @throws Exception
    */
   public static String getSha2ThumbprintFromAddr(String uri, final String lsThumbprint)
      throws Exception {
      // uri must already be a full https URL, such as one built by constructLsUrl, because the
      // connection is cast to HttpsURLConnection.
      URL url = new URL(uri);
      URLConnection connection = url.openConnection();
      HttpsURLConnection sslConn = (HttpsURLConnection) connection;
      sslConn.setHostnameVerifier((s, sslSession) -> true);
      SSLContext sc =
         SSLContext.getInstance(DefaultConfiguration.getInstance().getSslContextProtocol());
      final AtomicReference<String> thumbprint = new AtomicReference<>();
      sc.init(null, new TrustManager[] { new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         }

         public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            try {
               // The SHA-1 check comes first, so the SHA-256 value is stored only when the stored
               // thumbprint matches.
               if (!Objects.equals(lsThumbprint, SslUtil.calcThumbprint(chain[0], "SHA1"))) {
                  throw new RuntimeException(" Certificate thumbprint mismatch ");
               }
               thumbprint.set(SslUtil.calcThumbprint(chain[0], "SHA-256"));
            } catch (NoSuchAlgorithmException e) {
               // The missing digest is wrapped as a CertificateException so that the handshake
               // rejects the certificate.
               throw new CertificateException(e);
            }
         }

         public X509Certificate[] getAcceptedIssuers() {
            return null;
         }
      } }, new SecureRandom());
      sslConn.setSSLSocketFactory(sc.getSocketFactory());
      // connect alone performs the handshake and runs the check; no response is read.
      try {
         connection.connect();
         return thumbprint.get();
      } finally {
         sslConn.disconnect();
      }
   }

   /***
    * Create an LS url from VmomiServerEntity object
    *
    * @param entity
    * @return
    */
   public static String constructLsUrl(VmomiServerEntity entity) {
      return "https://" + entity.getAddress() + ":" + entity.getPort() + entity.getPath();
   }

   static Properties loadConfigProperties(String configFile)
      throws IOException, SAXException, ParserConfigurationException {
      return ConfigUtils.loadPropsFromXml(configFile, null, null);
   }

   /***
    * Update hms-localvc-thumbprint of the localVc and hms-ls-thumbprint in the xml config
    *
    * @throws RuntimeException
    */
   public static Properties updateHmsConfigFile() {
      Properties prop = null;
      try {
         // Reads the lookup service, local VC, keystore, address and jetty settings from the old
         // VR's copy of the configuration.
         prop =
            ConfigUtils.loadPropsFromXml(HMS_CONFIG_FILE,
               new String[] { "hms-ls-thumbprint", "hms-ls-url", "hms-localvc-address",
                  "hms-localvc-thumbprint", "hms-keystore-password", "hms-address", "jetty" },
               null);
         URI lsUrl = new URI(prop.getProperty("hms-ls-url"));

         X509Certificate[] lsCert =
            SslUtil.getServerCert(lsUrl.getHost(), lsUrl.getPort(), new TrustManager[0]);

         String actualSha2VcThumbprint =
            getLocalVcSha2Thumbprint(prop.getProperty("hms-localvc-address"),
               prop.getProperty("hms-localvc-thumbprint"));
         String actualLsThumbprint = SslUtil.calcThumbprint(lsCert[0]);

         // Both checks must pass before anything is written: the VC check inside
         // getLocalVcSha2Thumbprint and this lookup service check.
         if (!Objects.equals(actualLsThumbprint, prop.getProperty("hms-ls-thumbprint"))) {
            throw new CertificateException("Certificate thumbprint mismatch; expected: "
               + actualLsThumbprint + ", but encountered: hms-ls-thumbprint");
         }
         // The backup is taken only after both checks pass and before the file is rewritten, so it
         // holds the content as it was before the update.
         FileUtils.copyFile(new File(HMS_CONFIG_FILE), new File(
            HMS_BACKUP_CONFIG_FILE));

         // Both stored thumbprints are replaced by SHA-256 values and written back into the same
         // XML file.
         prop.setProperty("hms-ls-thumbprint", SslUtil.calcThumbprint(lsCert[0], "SHA-256"));
         prop.setProperty("hms-localvc-thumbprint", actualSha2VcThumbprint);
         ConfigurationProcessor.updateXml(HMS_CONFIG_FILE, prop);
      } catch (Exception e) {
         VrMigrationUpgradeWorkflow.log("", e);
         // Any failure is logged and rethrown unchecked, with the cause's text in the message.
         throw new RuntimeException("Error during processing of HMS configuration: " + e);
      }
      return prop;
   }

   /***
    * Reconfigure hms thumbprint information for each remote site
    *
    */
   public static List<HmsServerEntity> reconfigureHmsPairing(HmsDbUtil dbUtil) {
      List<HmsServerEntity> hmsServerEntities = dbUtil.getHmsServerEntities();
      List<HmsServerEntity> failedSites = new LinkedList<>();
      for (HmsServerEntity entity : hmsServerEntities) {
         try {
            // Only servers whose stored thumbprint is SHA-1 are contacted; entries that are not
            // SHA-1 are skipped and not reported.
            if (SslUtil.isSHA1Thumbprint(entity.getServer().getThumbprintAsString())) {
               String sha2thumbprint =
                  getSha2ThumbprintFromAddr(constructLsUrl(entity.getServer()), entity.getServer()
                     .getThumbprintAsString());
               entity.getServer().setThumbprint(CertificateThumbprint.fromString(sha2thumbprint));
               dbUtil.updateHmsServerEntity(entity);
            }
         } catch (Exception e) {
            // A failure for one site does not stop the loop: the entity goes to failedSites and
            // the remaining sites are still tried, so an empty result means every SHA-1 entry was
            // patched.
            failedSites.add(entity);
            VrMigrationUpgradeWorkflow.log("Failed to patch thumbprint for hms with uuid " + entity.getUuid(), e);
         }
      }
      return failedSites;
   }

   /***
    * Update the embedded_db.cfg file before upgrade
    *
    * @throws ConfigurationException
    */
   public static void reviseEmbdbConfigFile() throws ConfigurationException {
      PropertiesConfiguration config =
         new PropertiesConfiguration("/opt/vmware/hms/conf/embedded_db.cfg");
      // The single quotes are part of the value set here, and save writes the change back to the
      // same file.
      config.setProperty("EMB_DB_INSTALL_DIR", "'/opt/vmware/vpostgres/current'");
      config.save();
   }

   /***
    * Check if external DB is used by HMS
    *
    * @return
    * */
   public static boolean isExternalDbUsed(String hmsConfigFilePath) throws IOException, SAXException,
         ParserConfigurationException {
      Properties properties =
            ConfigUtils.loadPropsFromXml(hmsConfigFilePath, new String[] { "javax-persistence-database" }, null);
      // Any value other than pgsql, a missing property included, counts as an external database.
      return !Objects.equals(properties.getProperty("javax-persistence-database"), "pgsql");
   }
}
