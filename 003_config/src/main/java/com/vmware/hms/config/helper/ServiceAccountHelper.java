/*
 * Creates, records and deletes a vCenter service account through the svcaccountmgmt vAPI service,
 * which the constructor locates in the lookup service before any call is made. Calls authenticate
 * with a SAML context built from the SSO admin token and key. Every public call opens its own
 * HTTPS connection and disconnects it in a finally block. The account name and password are kept
 * in a local file under an exclusive file lock: createServiceAccount writes it and
 * deleteServiceAccount reads it back. After creation, the account's principal is resolved through
 * the SSO admin client.
 */
package com.vmware.hms.config.helper;

import com.vmware.hms.config.error.VrConfigException;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;
import com.vmware.vcenter.svcaccountmgmt.ServiceAccountTypes;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper that manages ops on SA user for accessing VC APIs.
 */
public class ServiceAccountHelper {
   private static final Logger log =
         LoggerFactory.getLogger(ServiceAccountHelper.class);

   /**
    * Seconds; createConnection multiplies this by 1000 to set the socket read timeout.
    */
   private static final int SOCKET_TIMEOUT_IN_SEC = 15;
   /**
    * The file holds a single record, "user@domain:" followed by the Base64 of the password.
    * storeCredentials writes it and loadSaUser parses it.
    */
   private static final String HMS_SA_FILE = "/opt/vmware/hms/security/.sa";
   // Creating the SA user is not limited in time, but the time to
   // load/store the credentials file is
   private static final int HMS_SA_FILE_LOCK_TIMEOUT_MS = 15000;
   /**
    * Base64 output never contains this character, so a valid record has exactly one separator,
    * between the user and the encoded password.
    */
   private static final String HMS_SA_FILE_SEP = ":";
   /**
    * These four values together select the service registration that the constructor asks the
    * lookup service for.
    */
   private static final String SVCACC_PRODUCT =
         "com.vmware.vcenter.svcaccountmgmt";
   private static final String SVCACC_PRODUCT_TYPE = "svcaccountmgmt";
   private static final String SVCACC_ENDPOINT_PROTOCOL = "vapi.json.https";
   private static final String SVCACC_ENDPOINT_TYPE =
         "com.vmware.vcenter.svcaccountmgmt.vapi";

   /**
    * Both values come from the first registered endpoint and are fixed for the life of the
    * instance. Every connection reuses them.
    */
   private final String svcUrl;
   private final KeyStore svcTrustStore;
   private final Client ssoAdminClient;
   /**
    * This SAML context is attached to every vAPI stub that this helper creates.
    */
   private final ExecutionContext.SecurityContext securityContext;

   /**
    * The endpoint is resolved at construction time, so a missing service or a bad trust entry
    * fails here rather than in a later call.
    */
   public ServiceAccountHelper(LsHelper lsHelper, Client ssoAdminClient,
         SamlToken ssoAdminToken, PrivateKey ssoAdminKey) {
      this.ssoAdminClient = ssoAdminClient;

      // Authenticate with the admin token and its key
      this.securityContext = SecurityContextFactory.createSamlSecurityContext(
            ssoAdminToken, ssoAdminKey);

      log.debug("Finding service {} in LS", SVCACC_PRODUCT_TYPE);
      ServiceRegistration.Info svcInfo = lsHelper.findService(
            SVCACC_PRODUCT, SVCACC_PRODUCT_TYPE,
            SVCACC_ENDPOINT_PROTOCOL, SVCACC_ENDPOINT_TYPE);

      // If the lookup service has no matching registration, construction stops with a
      // general_failure error.
      if (svcInfo == null) {
         String errMsg = "Failed to find service " + SVCACC_PRODUCT_TYPE;
         log.error(errMsg);
         throw new VrConfigException(errMsg,
               null, "com.vmware.vr.config.general_failure", null);
      }

      // Only the first endpoint is used. The registration is expected to list at least one.
      this.svcUrl =
            svcInfo.getServiceEndpoints()[0].getUrl().toString();
      try {
         this.svcTrustStore = CertificateHelper.createKeyStore(
               svcInfo.getServiceEndpoints()[0].getSslTrust());
      } catch (Exception e) {
         String errMsg = "Failed to create truststore for service " +
                         SVCACC_PRODUCT_TYPE;
         log.error(errMsg, e);
         throw new VrConfigException(errMsg,
               e, "com.vmware.vr.config.general_failure", null);
      }
      log.info("Found service {} at url {}", SVCACC_PRODUCT_TYPE, this.svcUrl);
   }

   /**
    * Returns the principal of the named account. An existing account keeps its name and gets a new
    * password. In both cases the resulting password is written to the credentials file before the
    * connection closes.
    */
   public PrincipalId createServiceAccount(String saUsername,
                                           String ssoDomain) {
      ProtocolConnection conn = createConnection();
      try {
         String saPass = null;
         log.debug("Creating service account {}", saUsername);
         StubFactory stubFactory = new StubFactory(conn.getApiProvider());

         com.vmware.vcenter.svcaccountmgmt.ServiceAccount svc =
                  stubFactory.createStub(
                        com.vmware.vcenter.svcaccountmgmt.ServiceAccount.class,
                        new StubConfiguration(securityContext));

         ServiceAccountTypes.CreateSpec spec =
               new ServiceAccountTypes.CreateSpec();
         spec.setAccountName(saUsername);
         // Creating a name that is already taken raises AlreadyExists. That case falls through to
         // a password reset, so the call can be repeated without failing.
         try {
            ServiceAccountTypes.OutputSpec outSpec = svc.create(spec);
            saPass = new String(outSpec.getAccountPassword());
            log.info("Created service account {}", saUsername);
         } catch (AlreadyExists e) {
            // Account already exists, reset its password instead
            log.warn(
                  "Account with name {} already exists. Resetting password.",
                  saUsername);

            com.vmware.vcenter.svcaccountmgmt.Password passSvc =
               stubFactory.createStub(
                     com.vmware.vcenter.svcaccountmgmt.Password.class,
                     new StubConfiguration(securityContext));

            PasswordTypes.ResetSpec resetSpec =
                  new PasswordTypes.ResetSpec();
            resetSpec.setAccountName(saUsername);

            PasswordTypes.OutputSpec passOutSpec =
                  passSvc.reset(resetSpec);
            saPass = new String(passOutSpec.getNewPassword());
         }

         // Store credentials in a file with restricted access
         storeCredentials(saUsername + "@" + ssoDomain, saPass, HMS_SA_FILE);

      } catch(Exception e) {
         // Every failure in this block is rewrapped with the unable_to_create_user key, including
         // the VrConfigException that storeCredentials throws.
         String errMsg = "Failed to create service account";
         log.error(errMsg, e);
         throw new VrConfigException(errMsg,
               e, "com.vmware.vr.config.unable_to_create_user", null);
      } finally {
         // The connection is closed whether or not creation succeeded.
         if (conn != null) {
            conn.disconnect();
         }
      }

      // The lookup runs after the vAPI connection is closed, because it uses only the SSO admin
      // client. If it returns null, the call fails even though the account and the file were
      // already written.
      PrincipalId saPrincipal = getAccountPrincipalId(saUsername, ssoDomain);
      if (saPrincipal == null) {
         String errMsg = "Service account " + saUsername + " not found";
         log.error(errMsg);
         throw new VrConfigException(errMsg,
               null, "com.vmware.vr.config.unable_to_create_user", null);
      }

      return saPrincipal;
   }

   /**
    * The account name comes from the credentials file, not from the caller. If the file is missing
    * or malformed, loadSaUser throws before any connection is opened.
    */
   public void deleteServiceAccount() {
      String saUser = loadSaUser(HMS_SA_FILE);
      String saUsername = saUser.split("@")[0];

      ProtocolConnection conn = createConnection();
      try {
         log.debug("Deleting service account {}", saUsername);
         StubFactory stubFactory = new StubFactory(conn.getApiProvider());
         com.vmware.vcenter.svcaccountmgmt.ServiceAccount svc =
                  stubFactory.createStub(
                        com.vmware.vcenter.svcaccountmgmt.ServiceAccount.class,
                        new StubConfiguration(securityContext));

         try {
            ServiceAccountTypes.DeleteSpec delSpec =
                  new ServiceAccountTypes.DeleteSpec();
            delSpec.setAccountName(saUsername);
            svc.delete(delSpec);
            log.info("Deleted service account {}", saUsername);
         } catch (NotFound e) {
            // A missing account is not an error, only log it
            log.warn("Account {} not found", saUsername);
         }

         // The file is removed even when the account was not found. Only a failure to delete the
         // file is tolerated. Any other error from svc.delete propagates and leaves the file in
         // place.
         try {
            Files.delete(Paths.get(HMS_SA_FILE));
            log.info("Deleted SA file");
         } catch (IOException e) {
            log.warn("Failed to delete SA file", e);
         }
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }

   /**
    * Returns the first solution user that matches the name, or null when there is none.
    */
   private PrincipalId getAccountPrincipalId(String saUser, String ssoDomain) {
      ManagedObjectReference siRef = new ManagedObjectReference(
            "SsoAdminServiceInstance", "SsoAdminServiceInstance");

      // Look up the solution user through the admin client
      log.debug("Finding principal {} in sso admin", saUser);
      String[] saUserParts = saUser.split("@");
      String userName = saUserParts[0];
      // A name such as "sa-1@other" keeps its own domain, "other". A bare "sa-1" falls back to
      // ssoDomain.
      String domain =
            saUserParts.length == 2 ? saUserParts[1] : ssoDomain;
      ServiceInstance si =
            (ServiceInstance) ssoAdminClient.createStub(ServiceInstance.class,
                  siRef);
      PrincipalDiscoveryService pds = (PrincipalDiscoveryService)
            ssoAdminClient.createStub(
                  PrincipalDiscoveryService.class,
                  si.retrieveServiceContent().getPrincipalDiscoveryService());
      PrincipalDiscoveryService.SearchCriteria crit =
            new PrincipalDiscoveryService.SearchCriteria(userName, domain);
      // At most one result is requested, and only its solution users are examined.
      PrincipalDiscoveryService.SearchResult res = pds.find(crit, 1);

      if (res != null) {
         SolutionUser[] solUsers = res.getSolutionUsers();
         if (solUsers != null && solUsers.length > 0) {
            log.info("Found principal with name {}", saUser);
            return solUsers[0].getId();
         }
      }

      log.warn("Principal with name {} not found", saUser);
      return null;
   }

   /**
    * The trust store comes from the endpoint registration, so the server certificate is checked
    * against it. The caller owns the returned connection and must disconnect it.
    */
   private ProtocolConnection createConnection() {
      // Create connection to SVC
      ProtocolFactory protocolFactory = new ProtocolFactory();
      HttpConfiguration.Builder httpConfig = new HttpConfiguration.Builder();
      // 15 s × 1000 = 15000 ms.
      httpConfig.setSoTimeout(SOCKET_TIMEOUT_IN_SEC * 1000);
      HttpConfiguration.SslConfiguration.Builder sslConfig =
         new HttpConfiguration.SslConfiguration.Builder();
      sslConfig.setTrustStore(svcTrustStore);
      httpConfig.setSslConfiguration(sslConfig.getConfig());
      return protocolFactory.getHttpConnection(svcUrl, null,
            httpConfig.getConfig());
   }

   /**
    * Read files content in one transaction and make sure content is
    * correct
    * @param saFile File name to read
    * @return Service account username
    */
   private static String loadSaUser(String saFile) {
      // The channel is opened for writing because AsynchronousFileChannel.lock() takes an
      // exclusive lock, which needs a writable channel. The wait for the lock is bounded by
      // Future.get. A timeout throws TimeoutException, which the catch below wraps.
      Path saFilePath = Paths.get(saFile);
      try (AsynchronousFileChannel fc =
            AsynchronousFileChannel.open(saFilePath,
                  StandardOpenOption.READ, StandardOpenOption.WRITE);
           FileLock fl = fc.lock().get(HMS_SA_FILE_LOCK_TIMEOUT_MS,
                 TimeUnit.MILLISECONDS)) {
         // The buffer is sized to the whole file, so the loop below can read everything.
         ByteBuffer buf = ByteBuffer.allocate((int) fc.size());
         int bytes;
         // The loop reads until read returns 0 (the buffer is full) or -1 (end of file), moving
         // the position forward by each count.
         for (int pos = 0; (bytes = fc.read(buf, pos).get()) > 0; pos += bytes);
         buf.flip();
         byte[] credBytes = new byte[buf.limit()];
         buf.get(credBytes);
         String saFileContent = new String(credBytes);
         String[] saCreds = saFileContent.split(HMS_SA_FILE_SEP);
         if (saCreds.length != 2) {
            // Wrong content in the file
            String errMsg = "Invalid SA file content";
            log.error(errMsg);
            // This exception is raised inside the try block, so the catch below turns it into a
            // VrConfigException.
            throw new IllegalArgumentException(errMsg);
         }

         return saCreds[0];
      } catch (Exception e) {
         String errMsg = "Failed to load SA credentials";
         log.error(errMsg, e);
         throw new VrConfigException(errMsg,
               e, "com.vmware.vr.config.general_failure", null);
      }
   }

   /**
    * Method overwrites credentials file and sets its permissions to
    * readable and writable by owner and group only.
    * @param user Service account username
    * @param pass Password for SA
    * @param saFile File name to store cred
    */
   private static void storeCredentials(String user, String pass,
                                        String saFile) throws IOException {
      // CREATE makes the first call create the file. The same bounded exclusive lock as in
      // loadSaUser keeps readers and writers from overlapping.
      Path saFilePath = Paths.get(saFile);
      try (AsynchronousFileChannel fc =
            AsynchronousFileChannel.open(saFilePath,
                  StandardOpenOption.READ, StandardOpenOption.CREATE,
                  StandardOpenOption.WRITE);
           FileLock fl = fc.lock().get(HMS_SA_FILE_LOCK_TIMEOUT_MS,
                 TimeUnit.MILLISECONDS)) {
         try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            out.write(user.getBytes());
            out.write(HMS_SA_FILE_SEP.getBytes());
            out.write(Base64.getEncoder().encode(pass.getBytes()));
            byte[] outBytes = out.toByteArray();

            // The buffer is large enough for either the old or the new content. For a 40-byte file
            // and a 30-byte record it holds 40 bytes, so the arrays differ in length and the file
            // is rewritten.
            ByteBuffer buffer =
                  ByteBuffer.allocate(Math.max(outBytes.length,
                                              (int) fc.size()));
            int bytes;
            // Read current content
            for (int pos = 0;
                 (bytes = fc.read(buffer, pos).get()) > 0; pos += bytes);

            // Do not update the file when the content is the same
            // (no need to change access rights)
            if (Arrays.areEqual(buffer.array(), outBytes)) {
               // Equality holds only when the file already has exactly these bytes. The method
               // then returns without writing or touching the permissions.
               log.info("SA credentials have not changed");
               return;
            }

            // The buffer is reset so that it holds only the new record, positioned for writing
            // from offset 0.
            buffer.clear();
            buffer.put(outBytes);
            buffer.flip();
            // Clear file before writing
            fc.truncate(outBytes.length);
            // The file is first truncated to the record's length, so no old bytes remain after it.
            // The loop then writes until the buffer is drained, which is when write returns 0.
            for (int pos = 0;
                 (bytes = fc.write(buffer, pos).get()) > 0; pos += bytes);

            log.info("SA credentials are stored");
            // The permissions are applied only after an actual write: read and write for owner and
            // group, none for others.
            Files.setPosixFilePermissions(saFilePath,
                  PosixFilePermissions.fromString("rw-rw----"));
         }

      } catch (Exception e) {
         // Every failure, including a lock timeout, is reported as a VrConfigException with the
         // general_failure key.
         String errMsg = "Failed to store SA credentials";
         log.error(errMsg, e);
         throw new VrConfigException(errMsg,
               e, "com.vmware.vr.config.general_failure", null);
      }
   }
}
