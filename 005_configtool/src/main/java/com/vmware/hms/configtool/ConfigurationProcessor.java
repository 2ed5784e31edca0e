/*
 * Sets up the HMS database from a set of configuration properties and edits the XML config file.
 * Initial configure and reconfigure first build a database service whose schema state is checked
 * against a mode. Initial configure forbids an existing schema and asks for table creation;
 * reconfigure requires an existing schema. The service is kept in the dbService field, and then
 * initializeLocalSite creates or refreshes the single HMS server row and the single local VC row,
 * and on SQL Server turns on read-committed snapshot. The schema-export methods build their own
 * short-lived services. The static XML helpers parse a config file, set element text by XPath and
 * write the document back in place.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.db.HmsDatabaseService;
import com.vmware.hms.db.entities.HmsLocalServerEntity;
import com.vmware.hms.db.repository.impl.HmsLocalServerRepositoryImpl;
import com.vmware.hms.security.HmsKeyStoreFactory;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.TrustMethod;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationProcessor {
   public static final Logger log = LoggerFactory.getLogger(ConfigurationProcessor.class);

   /**
    * Set by processConfigure or processReconfigure; initializeLocalSite and
    * enableMssqlRowVersioning read it, so one of those entry points must run first.
    */
   private HmsDatabaseService dbService;
   private final Properties configProperties;
   /**
    * Used only when a new LocalVc row is created; an existing row keeps its own UUID.
    */
   private final String localVcUuid;

   /**
    * Schema validation modes: - No Schema Check; - Do not Allow Existing Schema - initial configure; - Require Existing Schema - re-configure.
    */
   protected enum ValidateSchemaMode {
      /**
       * Only DO_NOT_ALLOW_EXISTING_SCHEMA also makes createDbService request table creation;
       * NO_SCHEMA_CHECK skips the probe entirely.
       */
      NO_SCHEMA_CHECK, REQUIRE_EXISTING_SCHEMA, DO_NOT_ALLOW_EXISTING_SCHEMA;
   }

   /**
    * Keeps the Properties object returned by configService.getProperties(), and every later lookup
    * reads that object; localVcUuid is stored unchecked.
    */
   public ConfigurationProcessor(ConfigService configService, String localVcUuid) throws ParserConfigurationException, SAXException, IOException, ConfigurationException {
      if (null == configService) {
         throw new ConfigurationException("Missing Configuration Service.");
      }

      this.configProperties = configService.getProperties();
      this.localVcUuid = localVcUuid;
   }

   /**
    * Initial configure.
    *
    * @throws Exception
    */
   public void processConfigure() throws Exception {
      // Throws SchemaAlreadyExistsException when the LocalVc table already has rows, so an initial
      // configure never runs over a populated database.
      this.dbService = createDbService(ValidateSchemaMode.DO_NOT_ALLOW_EXISTING_SCHEMA);

      initializeLocalSite();
   }

   /**
    * Re-configure. Returns the local site UUID if it differs from the configured hms server uuid, otherwise null.
    *
    * @throws Exception
    */
   public UUID processReconfigure() throws Exception {
      this.dbService = createDbService(ValidateSchemaMode.REQUIRE_EXISTING_SCHEMA);

      // A missing or empty hms-server-uuid gives null, which never equals the site UUID, so the
      // stored UUID is then returned; a malformed value throws from UUID.fromString.
      String oldSiteUuidStr = configProperties.getProperty("hms-server-uuid");
      UUID oldSiteUuid = StringUtil.isEmptyOrNull(oldSiteUuidStr) ? null : UUID.fromString(oldSiteUuidStr);

      UUID currentSiteUuid = initializeLocalSite();
      // If hms-server-uuid matches the UUID already in the HmsLocalServer row, null is returned;
      // if that row holds a different UUID, the row's UUID is returned so the caller learns the
      // stored one.
      if (currentSiteUuid.equals(oldSiteUuid)) {
         currentSiteUuid = null;
      }

      return currentSiteUuid;
   }

   /**
    * Reads the five persistence properties and builds a service that has not been started; every
    * caller applies setProperty before afterPropertiesSet.
    */
   private HmsDatabaseService createHmsDatabaseServicePrototype() {
      String pcUnitName = configProperties.getProperty("javax-persistence-unit");
      String dbType = configProperties.getProperty("javax-persistence-database");
      String jdbcConnectionString = configProperties.getProperty("javax-persistence-jdbc-url");
      String dbUser = configProperties.getProperty("hms-db-user");
      String dbPassword = configProperties.getProperty("hms-db-password");
      return new HmsDatabaseService(pcUnitName, dbType, jdbcConnectionString, dbUser, dbPassword);
   }

   /**
    * Exports the schema of the configured database to the given file.
    *
    * @throws Exception
    */
   public void processSchemaExport(String outputFile) throws Exception {
      HmsDatabaseService dbService = createHmsDatabaseServicePrototype();
      // Sets hbm2ddl.auto to empty, unlike the 'validate' and 'create' values used elsewhere,
      // before starting the service and writing DDL with ';' delimiters to outputFile.
      dbService.setProperty("hibernate.hbm2ddl.auto", "");
      dbService.afterPropertiesSet();
      dbService.exportSchema(outputFile, ";", true, true, false, false, false);
   }

   /**
    * Export schema commands using a mock PostgreSQL database.
    *
    * @param outputDir
    *           Output directory where the SQL file is placed
    */
   public static void processSchemaExportAll(String outputDir) throws Exception {
      // No configuration is read here: the credentials are fixed strings and the JDBC URL comes
      // from the PGSQL type's getMockJdbcUrl.
      final String mockDbUser = "mockDbUser";
      final String mockDbPassword = "mockDbPassword";

      HibernateDbType dbType = HibernateDbType.PGSQL;

      HmsDatabaseService dbService = new HmsDatabaseService("hibernate",
            dbType.toString(),
            dbType.getMockJdbcUrl(),
            mockDbUser,
            mockDbPassword);
      dbService.setProperty("hibernate.hbm2ddl.auto", "");
      dbService.afterPropertiesSet();
      // Creates missing directories; the file name embeds the type, as hms_schema_ followed by the
      // PGSQL type's toString value and .sql.
      new File(outputDir).mkdirs();
      final String outputFile = new File(outputDir, "hms_schema_" + dbType + ".sql").getPath();
      dbService.exportSchema(outputFile, ";", true, true, false, false, false);
   }

   /**
    * Checks whether HMS schema already exists.
    *
    * @return true if HMS schema exists
    */
   private boolean checkExistingSchema() {
      // Any exception from starting the probe service or listing rows is logged and counted as no
      // schema, so DO_NOT_ALLOW_EXISTING_SCHEMA proceeds and REQUIRE_EXISTING_SCHEMA throws.
      try {
         HmsDatabaseService dbService = createHmsDatabaseServicePrototype();
         try {
            // A separate short-lived service with 'validate' is used for the probe and destroyed
            // before createDbService builds the service it keeps.
            dbService.setProperty("hibernate.hbm2ddl.auto", "validate");
            dbService.afterPropertiesSet();

            // Query LocalVc table, not HmsLocalServer.
            LocalVcRepositoryImpl localVcRepository = new LocalVcRepositoryImpl(dbService);
            try {
               // Tables that exist but hold no LocalVc row count as no schema, so reconfigure
               // needs a database where initializeLocalSite has already written that row.
               return localVcRepository.list().isEmpty() ? false : true;
            } finally {
               // Close errors are swallowed so they cannot replace the answer being returned.
               try {
                  localVcRepository.close();
               } catch (Exception ignore) {
                  // ignore
               }
            }
         } finally {
            try {
               dbService.destroy();
            } catch (Exception ignore) {
               // ignore
            }
         }
      } catch (Exception ex) {
         App.LOG.error(ex.getMessage(), ex);
         return false;
      }
   }

   /**
    * Ensure database configuration is compatible with HMS requirements.
    */
   private void checkSchemaRequirements() {
      String dbTypeString = configProperties.getProperty("javax-persistence-database");

      HibernateDbType dbType = HibernateDbType.fromValue(dbTypeString);
      switch (dbType) {
      default:
         break;
      }
   }

   /**
    * Checks the schema state for the mode, then builds the service the caller keeps. Only
    * DO_NOT_ALLOW_EXISTING_SCHEMA sets hbm2ddl.auto to 'create', so the tables are made at
    * startup; other modes set no hbm2ddl.auto value here.
    */
   protected HmsDatabaseService createDbService(ValidateSchemaMode validateSchemaMode) throws Exception {
      try {
         switch (validateSchemaMode) {
         case DO_NOT_ALLOW_EXISTING_SCHEMA:
            if (checkExistingSchema()) {
               throw new SchemaAlreadyExistsException();
            }
            break;
         case REQUIRE_EXISTING_SCHEMA:
            if (!checkExistingSchema()) {
               throw new SchemaDoesNotExistOrEmptyException();
            }
            break;
         default:
            // pass
         }

         checkSchemaRequirements();

         HmsDatabaseService dbService = createHmsDatabaseServicePrototype();
         if (ValidateSchemaMode.DO_NOT_ALLOW_EXISTING_SCHEMA == validateSchemaMode) {
            dbService.setProperty("hibernate.hbm2ddl.auto", "create");
         }
         dbService.afterPropertiesSet();
         return dbService;
      } catch (ConfigurationException ex) {
         throw new ConfigurationException("Connection to the database could not be established due to missing configuration.", ex);
      }
   }

   /**
    * Does nothing unless the database type is MS SQL Server, and it logs rather than throws, so a
    * failure here never aborts initializeLocalSite.
    */
   private void enableMssqlRowVersioning() {
      HibernateDbType dbType = HibernateDbType.fromValue(configProperties.getProperty("javax-persistence-database"));
      if (!HibernateDbType.MS_SQL_SERVER.equals(dbType)) {
         return;
      }

      // Parse the database name out of the JDBC URL.
      String jdbcConnectionString = configProperties.getProperty("javax-persistence-jdbc-url");
      String dbName = null;
      for (String item : jdbcConnectionString.split(";")) {
         String[] terms = item.split("=");
         if (terms.length == 2 && "database".equalsIgnoreCase(terms[0])) {
            dbName = terms[1].trim();
            break;
         }
      }

      if (dbName == null) {
         log.error("Could not enable row versioning (unable to determine database name)");
         return;
      }

      EntityManager em = dbService.createEntityManager();
      try {
         em.getTransaction().begin();

         // Escape the closing bracket so the name stays inside the quoted identifier
         String query = "ALTER DATABASE [" + dbName.replace("]", "]]") + "] SET READ_COMMITTED_SNAPSHOT ON WITH ROLLBACK IMMEDIATE";
         em.createNativeQuery(query).executeUpdate();

         em.getTransaction().commit();
      } catch (Exception ex) {
         log.error("Could not enable row versioning:", ex);
      } finally {
         // Reached after both a commit and a failure; rolling back only an active transaction
         // handles the failure case without touching a committed one.
         if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
         }

         em.close();
      }
   }

   /**
    * Writes the HMS server row first and the local VC row second, each through its own repository
    * that is closed in a finally block, then enables row versioning. It returns the UUID held in
    * the HmsLocalServer row. A missing or non-numeric hms-localvc-port or hms-port throws
    * NumberFormatException before the checks run.
    */
   public UUID initializeLocalSite() {
      String vcAddress = configProperties.getProperty("hms-localvc-address");
      Integer vcPort = Integer.parseInt(configProperties.getProperty("hms-localvc-port"));
      String vcThumbprint = configProperties.getProperty("hms-localvc-thumbprint");
      String siteName = configProperties.getProperty("hms-sitename");
      String hmsAddress = configProperties.getProperty("hms-address");
      Integer hmsPort = Integer.parseInt(configProperties.getProperty("hms-port"));

      ArgumentChecker ac = new ArgumentChecker();
      // Both checks are collected and thrown together by checkAndThrow; an empty siteName passes,
      // since only null is rejected.
      ac.addCheck(vcAddress != null && vcAddress.trim().length() > 0,
            "Site address cannot be null or empty. Provided value is '" + vcAddress + "'");
      ac.addCheck(siteName != null, "Site name cannot be null. Provided value is '" + siteName + "'");
      ac.checkAndThrow();

      HmsLocalServerRepositoryImpl hmsLocalServerRepository = new HmsLocalServerRepositoryImpl(dbService);
      String hmsThumbprint;
      UUID siteUuid = null;
      try {
         // The thumbprint is the SHA-256 of the certificate under alias 'jetty' in the HMS
         // keystore; any keystore failure is wrapped in RuntimeException before any row is read.
         KeyStore ks = KeyStoreUtil.loadKeystore(HmsKeyStoreFactory.getKeyStoreLocation(),
               configProperties.getProperty("hms-keystore-password"));
         hmsThumbprint = SslUtil.calcThumbprint(ks.getCertificate("jetty"),
               "SHA-256");
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }

         try {
            HmsLocalServerEntity siteEntity = null;

         List<HmsLocalServerEntity> localSites = hmsLocalServerRepository.list();
            // The site name/UUID may already exist in HMS database, do not overwrite it.
            // UUID of the HmsLocalServer table
            boolean isCreating = localSites.isEmpty();
            // An empty table means first setup: the UUID comes from hms-server-uuid, which must
            // then parse, and the row gets UpgradeProcessor.HMS_8700_VERSION. Otherwise the first
            // existing row keeps its UUID and db version.
            if (isCreating) {
               siteUuid = UUID.fromString(configProperties.getProperty("hms-server-uuid"));
               siteEntity = new HmsLocalServerEntity();
               siteEntity.setUuid(siteUuid);
               siteEntity.setDbVersion(UpgradeProcessor.HMS_8700_VERSION.toString());
            } else {
            // Always use the first one
               siteEntity = localSites.get(0);
               siteUuid = siteEntity.getUuid();
            }

         // Name, protocol, endpoint, thumbprint and trust method are overwritten on every run, for
         // new and existing rows alike.
         siteEntity.setSiteName(siteName);

         siteEntity.setProtocol(Protocol.HTTP);
         siteEntity.setAddress(hmsAddress);
         siteEntity.setPort(hmsPort);

         siteEntity.setThumbprint(CertificateThumbprint.fromString(hmsThumbprint));
         siteEntity.setTrustMethod(getTrustMethod());

            if (isCreating) {
               hmsLocalServerRepository.create(siteEntity);
            } else {
               hmsLocalServerRepository.update(siteEntity);
            }
         } finally {
            hmsLocalServerRepository.close();
         }

      // The site name may already exist in HMS database, do not overwrite it.
      LocalVcRepositoryImpl localVcRepository = new LocalVcRepositoryImpl(dbService);
      try {
         LocalVcEntity vcEntity = null;

         // List of LocalVc
         List<LocalVcEntity> localVcs = localVcRepository.list();
         // Update or create based on existing list of LocalVc entity
         boolean isCreating = localVcs.isEmpty();
         // A new LocalVc row takes localVcUuid; an existing first row keeps its UUID.
         if (isCreating) {
            vcEntity = new LocalVcEntity();
            vcEntity.setUuidAsString(localVcUuid);
         } else {
            // Always use the first one
            vcEntity = localVcs.get(0);
         }

         // Unlike the server row, the name is written only when the row has none, while protocol,
         // address, port and thumbprint are always overwritten.
         if ((null == vcEntity.getSiteName()) || vcEntity.getSiteName().isEmpty()) {
            vcEntity.setSiteName(siteName);
         }

         vcEntity.setProtocol(Protocol.HTTPS);
         vcEntity.setAddress(vcAddress);
         vcEntity.setPort(vcPort);
         vcEntity.setThumbprint(CertificateThumbprint.fromString(vcThumbprint));

         if (isCreating) {
            localVcRepository.create(vcEntity);
         } else {
            localVcRepository.update(vcEntity);
         }
      } finally {
         localVcRepository.close();
      }

      // Runs after both rows are saved, through a new entity manager from the same dbService.
      enableMssqlRowVersioning();

      return siteUuid;
   }

   /**
    * Writes the given settings into the config xml file.
    *
    * @param configFilePath
    *           Path to config xml file.
    * @throws ConfigurationException
    *            Config file was not updated properly.
    */
   public static void updateXml(String configFilePath, Properties updated) throws ConfigurationException {
      // Each property key becomes the XPath //config/key; for example, key hms-port sets the text
      // of every hms-port element under any config element. A key whose update fails, including a
      // value that is not a String, is logged and skipped, and the file is rewritten even if
      // nothing matched.
      try {
         DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
         domFactory.setNamespaceAware(true);
         // Do not resolve external entities
         domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         // XInclude processing and entity-reference expansion are switched off as well.
         domFactory.setXIncludeAware(false);
         domFactory.setExpandEntityReferences(false);
         DocumentBuilder builder = domFactory.newDocumentBuilder();
         Document doc = builder.parse(configFilePath);

         for (Map.Entry<Object, Object> entry : updated.entrySet()) {
            try {
               updateXml(doc, "//config/" + entry.getKey(), (String) entry.getValue());
            } catch (Exception ex) {
               App.LOG.warn("Unable to configure setting: " + entry.getKey(), ex);
            }
         }

         saveXml(configFilePath, doc);
      } catch (Exception ex) {
         // ConfigurationException passes through unchanged; anything else, including parse and
         // write errors, is wrapped.
         if (ex instanceof ConfigurationException) {
            throw (ConfigurationException) ex;
         } else {
            throw new ConfigurationException("Unable to update configuration", ex);
         }
      }
   }

   /**
    * Every selected node gets value as its text content, which replaces its children; zero matches
    * change nothing and raise no error, while an expression that does not yield a node set makes
    * evaluate throw.
    */
   public static void updateXml(Document doc, String xPath, String value) throws XPathExpressionException {
      XPath xpath = XPathFactory.newInstance().newXPath();
      XPathExpression expr = xpath.compile(xPath);
      Object result = expr.evaluate(doc, XPathConstants.NODESET);
      NodeList nodes = (NodeList) result;
      for (int i = 0; i < nodes.getLength(); i++) {
         nodes.item(i).setTextContent(value);
      }
   }

   /**
    * Never creates a file: the target must already exist as a regular file, and the default
    * transformer then overwrites it through a stream that try-with-resources closes.
    */
   public static void saveXml(String xmlFilePath, Document doc) throws IOException, TransformerException {
      File configFile = new File(xmlFilePath);
      if (!configFile.isFile()) {
         throw new FileNotFoundException(xmlFilePath);
      }

      TransformerFactory transFactory = TransformerFactory.newInstance();
      Transformer transformer = transFactory.newTransformer();
      Source src = new DOMSource(doc);
      try (OutputStream configStream = new FileOutputStream(configFile)) {
         Result dest = new StreamResult(configStream);
         transformer.transform(src, dest);
      }
      log.info("New configuration successfully written to file " + xmlFilePath);
   }

   /**
    * @return trust method, default is Certificate Thumbprint.
    */
   public TrustMethod getTrustMethod() {
      try {
         // hms-trust-mode is read as an index into TrustMethod.values(); a missing, non-numeric,
         // negative or past-the-end value falls back to CertificateThumbprint.
         int iTrustMethod = Integer.parseInt(configProperties.getProperty("hms-trust-mode"));
         return TrustMethod.values()[iTrustMethod];
      } catch (Exception ex) {
         return TrustMethod.CertificateThumbprint;
      }
   }

   /**
    * @return configured HMS address, or null if not set.
    */
   public String getHmsAddress() {
      return configProperties.getProperty("hms-address", null);
   }

   /**
    * Returns the same object this processor reads, so callers' changes affect later lookups.
    */
   public Properties getProperties() {
      return configProperties;
   }
}
