/*
 * Configures an appliance by running a helper shell script and other system commands through a
 * RemoteCommandExecutor, and by registering the appliance with SSO, the lookup service (LS) and
 * VC. prepareAppliance (or getConfig) must run first: it loads the appliance's JSON settings into
 * currentSettings and can take a configuration lock token. The fluent setters then change those
 * settings in memory, reconfigVr does the SSO, LS and VC registration, and
 * commitApplianceConfiguration writes the changed settings back with the lock token. expressSetup
 * chains these steps and then registers the VC extension. The remaining methods build and run
 * commands for services, certificates, SSH and syslog.
 */
package com.vmware.hms.config;

import com.vmware.hms.config.error.IllegalArgumentError;
import com.vmware.hms.config.error.LockingException;
import com.vmware.hms.config.error.SolutionUserCreationError;
import com.vmware.hms.config.error.SolutionUserDeletionError;
import com.vmware.hms.config.error.SolutionUserUpdateError;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.hms.config.helper.LsHelper;
import com.vmware.hms.config.helper.PasswordUtil;
import com.vmware.hms.config.helper.ServiceAccountHelper;
import com.vmware.hms.config.helper.SolutionUserHelper;
import com.vmware.hms.config.helper.VcHelper;
import com.vmware.hms.config.vo.CurrentApplianceSettings;
import com.vmware.hms.config.vo.VrmsSettings;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.DomainManagementService;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrConfig {
   private static final Logger log = LoggerFactory.getLogger((Class)VrConfig.class);

   /**
    * Unused within this class.
    */
   private static final int DEFAULT_LS_PORT = 443;

   /**
    * The string is repeated literally in reconfigVr rather than this constant being used; the
    * service account name is this prefix followed by the HMS server UUID.
    */
   private static final String SVCACC_NAME_PREFIX = "com.vmware.vr-sa-";
   public static final String SUDO = "/usr/bin/sudo";
   public static final String VRMS = "vrms";
   public static final String SERVICE = "/sbin/service";
   public static final String BASH = "/bin/bash";
   public static final String SYSTEMCTL = "/usr/bin/systemctl";
   public static final String CAT = "/bin/cat";
   public static final String PYTHON = "/usr/bin/python";
   public static final String KEYTOOL = "/usr/java/default/bin/keytool";
   public static final String CONFIGTOOL = "/opt/vmware/hms/bin/hms-configtool";
   public static final String CONFIGFILE = "/opt/vmware/hms/conf/hms-configuration.xml";
   /**
    * Read once, when the class loads, from the standard JSSE keystore system property, falling
    * back to a fixed path. It is only passed on to the waithms command.
    */
   public static final String KEYSTORE =
           System.getProperty("javax.net.ssl.keyStore", "/opt/vmware/hms/security/hms-keystore.jks");
   public static final String KEYSTORE_ALIAS = "jetty";
   public static final String VAUTIL = "/opt/vmware/hms/bin/va-util.sh";
   public static final String HMS_SERVICE = "hms";
   public static final String SYSTEM_ORG = "System";
   public static final String EXT_KEY = "com.vmware.vcHms";
   public static final String HMS_BOOT_EVENT_ID = "vmConfigurationReplicationFailedEvent";
   /**
    * Joined with the HMS address and port in reconfigVr to form the https URL advertised as
    * supported_vmodl_versions.
    */
   public static final String HMS_VMODL_VERSIONS_FILE_PATH = "/versions/hms-supported-versions.xml";
   public static final String CGI_DIR = "/opt/vmware/share/htdocs/service/hms/cgi/";
   /**
    * Runs every command in this class except restartVrmsLocally and disableVrmsLocally, which
    * start processes in this JVM through Runtime.exec.
    */
   protected final RemoteCommandExecutor exec;
   /**
    * Null until prepareAppliance runs, so every setter and getter here throws NullPointerException
    * before then. The whole object is replaced after each prepare and each commit, so earlier
    * in-memory edits do not survive those calls.
    */
   protected CurrentApplianceSettings currentSettings;

   public VrConfig(RemoteCommandExecutor commandExecutor) {
      this.exec = commandExecutor;
   }

   /**
    * No blank check, unlike the address and site-name setters, so null or empty values are stored
    * as given.
    */
   public VrConfig setLsInfo(String lsUrl, String lsThumbprint) {
      this.currentSettings.getSettings().setLsInfo(lsUrl, lsThumbprint);
      return this;
   }

   public String getManagementAddress() {
      return this.currentSettings.getSettings().getHmsAddress();
   }

   /**
    * Blank input (null, "" or spaces) is ignored and the stored address is kept, which lets
    * callers pass an unset option straight through.
    */
   public VrConfig setManagementAddress(String managementAddress) {
      if (!StringUtils.isBlank(managementAddress)) {
         this.currentSettings.getSettings().setHmsAddress(managementAddress);
      }
      return this;
   }

   public VrConfig setSitename(String sitename) {
      if (!StringUtils.isBlank(sitename)) {
         this.currentSettings.getSettings().setSiteName(sitename);
      }
      return this;
   }

   /**
    * Stored without validation; reconfigVr later splits this value on "@" to find the SSO domain.
    */
   public VrConfig setSsoAdminUsername(String ssouser) {
      this.currentSettings.getSettings().setSsoAdminUsername(ssouser);
      return this;
   }

   /**
    * Held on CurrentApplianceSettings rather than on VrmsSettings, so it never appears in the
    * modified-settings JSON; commit passes it as a separate argument.
    */
   public VrConfig setSsoAdminPassword(String ssopass) {
      this.currentSettings.setSsoAdminPassword(ssopass);
      return this;
   }

   /**
    * Copies every entry into the settings. The "hms-db-password" value is expected to be Base64
    * text and is decoded to plain UTF-8 before it is stored; a null value for that key throws
    * NullPointerException at getBytes. The UTF-8 failure branch cannot occur on a standard JVM,
    * but it is wrapped for the compiler.
    */
   public VrConfig setExtraProperties(Map<String, String> properties) {
      for (Map.Entry<String, String> entry : properties.entrySet()) {
         VrmsSettings settings = this.currentSettings.getSettings();

         String value = entry.getValue();
         if ("hms-db-password".equals(entry.getKey())) {
            try {
               value = new String(Base64.decodeBase64(value.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException e) {
               throw new VrConfigException("Base64 encoding failure.", e, "com.vmware.vr.config.general_failure",
                       null);
            }
         }
         settings.setProp(entry.getKey(), value);
      }

      return this;
   }

   public X509Certificate getApplianceCertificate() {
      return this.currentSettings.getCertificate();
   }

   public String getApplianceVersion() {
      return this.currentSettings.getApplianceVersion();
   }

   public String getBuildNumber() {
      return this.currentSettings.getBuildNumber();
   }

   /**
    * A read-only load: no LS override, no lock and no solution-user deletion.
    */
   public VrConfig getConfig() {
      return prepareAppliance(null, null, false, false);
   }

   /**
    * A null LS URL or thumbprint is sent as an empty string, and each false flag as an empty
    * value, so the script always gets the same argument positions. The settings are replaced
    * before the error check, so currentSettings reflects the failed response even when this method
    * throws.
    */
   public VrConfig prepareAppliance(String ls, String lsThumbprint, boolean lockForWriting, boolean deleteSolutionUser) {
      CommandResult result = this.exec.command(vaUtilCmd(new String[] { "--cmd", "vrcprepare", "--ls",
              ls == null ? "" : ls, "--lsthumbprint", lsThumbprint == null ? "" : lsThumbprint,
              "--delete-solution-user", deleteSolutionUser ? "true" : "",
              "--lock", lockForWriting ? "true" : ""
      }));

      // The script prints logging before a marker line, so only the text after the marker is
      // parsed.
      String jsonResponse = getJsonResponse(result);

      log.debug("Prepare appliance result:" + PasswordUtil.ommitPasswords(result));
      this.currentSettings = new CurrentApplianceSettings(jsonResponse);

      // The caller's LS values override whatever the script returned, so the later commit and
      // certificate check use the URL that was passed in here.
      if(!StringUtils.isBlank(ls)) {
         setLsInfo(ls, lsThumbprint);
      }
      log.info("Configuration lock: " + this.currentSettings.getLockToken());
      // The response's error object is itself thrown. When a lock was requested, a successful
      // response that carries no token becomes a LockingException.
      if (this.currentSettings.getError() != null) {
         log.error("Failed to prepare appliance: {}", this.currentSettings.getError().toString());
         throw this.currentSettings.getError();
      } else if (lockForWriting && this.currentSettings.getLockToken() == null) {
         throw new LockingException("Cannot lock the appliance configuration");
      }

      return this;
   }

   /**
    * currentSettings is re-read after the commit, because commit replaces it with the script's
    * fresh response. The extension-existed flag is captured before registration is tried: on
    * failure, the extension is deleted and registered once more only if it already existed and LS
    * has no HMS service entry for this VC. Any other failure, or a failure on the second try,
    * propagates.
    */
   public void expressSetup(String vmMoId, Client vc, Client ls, Client ssoAdmin, PrivateKey ssoAdminKey, SamlToken ssoAdminToken) {
      commitApplianceConfiguration(
              reconfigVr(vmMoId, vc, ls, ssoAdmin, ssoAdminKey, ssoAdminToken));

      String hmsExtKey = this.currentSettings.getExtKey();
      String hmsExtFile = this.currentSettings.getSettings().getProp("vcextension-config-file");
      String localDir = this.currentSettings.getSettings().getProp("locale-dir");
      String defaultDomainName = getDefaultDomainName(ssoAdmin);
      X509Certificate cert = this.currentSettings.getCertificate();

      VcHelper vcHelper = new VcHelper(vc);
      boolean updateExt = vcHelper.extensionExist(hmsExtKey);
      try {
         vcHelper.registerExtension(hmsExtFile, localDir, defaultDomainName, cert);
      } catch (Exception e) {
         LsHelper lsHelper = new LsHelper(ls);
         if (!updateExt || lsHelper.vcHmsServiceExist(vcHelper.getInstanceUuid())) {
            throw e;
         }
         log.info("vcHms service entry is missing, delete extension and register again");

         vcHelper.deleteExtension(hmsExtKey, hmsExtFile);
         vcHelper.registerExtension(hmsExtFile, localDir, defaultDomainName, cert);
      }
   }

   // The solution user is always kept, regardless of the VMODL versions available.
   private boolean isKeepSolutionUser(Client vc) {
      VmodlVersionMap.Factory.getVmodlVersionMap();
      return true;
   }

   /**
    * Returns the VC instance UUID, which expressSetup passes to the commit. On initial
    * configuration, every call generates a new random server UUID, so the solution-user and
    * service-account names change between runs until a commit persists one.
    */
   public String reconfigVr(String vmMoId, Client vc, Client ls, Client ssoAdmin, PrivateKey ssoAdminKey,
                            SamlToken ssoAdminToken) {
      VrmsSettings settings = this.currentSettings.getSettings();
      VcHelper vcHelper = new VcHelper(vc);
      if (settings.isInitialConfiguration()) {
         settings.setHmsServerUuid(UUID.randomUUID().toString());
         // Checked only after the UUID is set, so a missing address throws IllegalArgumentError
         // naming "managementAddress" while the settings already hold the new UUID.
         if (StringUtils.isBlank(getManagementAddress())) {
            String msg = "managementAddress argument is required during initial configuration.";
            List<String> args = Arrays.asList("managementAddress");
            throw new IllegalArgumentError(msg, null, args);
         }

         if (StringUtils.isBlank(settings.getProp("hms-sitename"))) {
            settings.setSiteName(vcHelper.getSiteName(getManagementAddress()));
         }

         // The local VC address and port are filled in together, and only when the address is
         // unset, so a configured address keeps its existing port.
         if (StringUtils.isBlank(settings.getProp("hms-localvc-address"))) {
            settings.setProp("hms-localvc-address", vcHelper.getManagementAddress());
            settings.setProp("hms-localvc-port", vcHelper.getRhttpProxyHttpPort());
         }
      }

      // The default is "admin@" followed by the VC management address. If that lookup throws, the
      // site name is used instead.
      if (StringUtils.isBlank(settings.getProp("hms-localvc-adminmail"))) {
         String vcMgmtAddr;
         try {
            vcMgmtAddr = vcHelper.getManagementAddress();
         } catch (Exception e) {
            vcMgmtAddr = settings.getSiteName();
         }

         settings.setAdminEmail("admin@" + vcMgmtAddr);
      }

      settings.setVmId(vmMoId);

      String saUsername = "com.vmware.vr-sa-" + settings.getHmsServerUuid();
      settings.setSolutionUsername(saUsername);
      // Runs before any SSO change. The default hook performs the LS/VC certificate check, so a
      // certificate failure aborts here with nothing yet modified in SSO.
      onApplianceSettingsPrepared(this.currentSettings);
      String[] ssoUserParts = settings.getSsoAdminUsername().split("@");
      // Example: "user@dom" gives "dom", while a name with no "@" gives the SSO system domain.
      // With several "@", only the text between the first and second one is used.
      String ssoDomain = ssoUserParts.length > 1 ? ssoUserParts[1] : getDefaultDomainName(ssoAdmin);
      SolutionUserHelper solUserMgr = new SolutionUserHelper(ssoAdmin);
      // This solution-user name differs from the service-account name built above (no "sa-" part),
      // so the two are separate principals.
      String solUsername = "com.vmware.vr-" + settings.getHmsServerUuid();

      // The old solution user's groups are read before anything is changed. They stay null when
      // the principal is rejected, and in that case no groups are copied to the service account
      // later.
      Group[] solUserGroups = null;
      try {
         solUserGroups = solUserMgr.getPrincipalGroups(solUsername, ssoDomain);
      } catch (InvalidPrincipalFault e) {
         log.warn("Failed to retrieve groups for solution user {}", solUsername);
      }

      boolean keepVrSu = isKeepSolutionUser(vc);
      log.info("Keep using VR solution user: {}", Boolean.valueOf(keepVrSu));

      // Updating is tried first. If the update fails, a new solution user is created with
      // GuestUser, ActAs and VC admin rights, and any failure of that creation propagates.
      if (keepVrSu) {
         try {
            solUserMgr.updateLocalSolutionUserDetails(solUsername,
                    settings.getSolutionDescription(),
                    this.currentSettings.getCertificate());
            log.info("Updated solution user {}", solUsername);
         } catch (SolutionUserUpdateError e) {
            createSolutionUser(solUsername, solUserMgr, settings, vcHelper, ssoAdmin);
            log.info("Created solution user {}", solUsername);
         }
      } else {
         try {
            solUserMgr.deleteLocalPrincipal(solUsername);
            log.info("Deleted solution user {}", solUsername);
         } catch (SolutionUserDeletionError e) {
            log.warn("Failed to delete solution user {}", solUsername);
         }
      }

      String vcUuid = vcHelper.getInstanceUuid();
      String supportedVmodlVersions = null;
      try {
         // The port must be a decimal string, or parseInt throws NumberFormatException. A
         // URISyntaxException is rethrown unchecked.
         supportedVmodlVersions = (new URI("https", null, settings.getHmsAddress(),
                 Integer.parseInt(settings.getHmsPort()), "/versions/hms-supported-versions.xml", null, null))
                 .toString();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }

      // These attributes become part of the LS registration below. build_number comes from the
      // appliance response rather than from the editable settings.
      Map<String, String> svcAttrs = new HashMap<>();
      svcAttrs.put("sitename", settings.getSiteName());
      svcAttrs.put("vc_proxy_port", settings.getLocalVcPort());
      svcAttrs.put("solution_username", saUsername);
      svcAttrs.put("config_url", settings.getConfigUrl());
      svcAttrs.put("vc_uuid", vcUuid);
      svcAttrs.put("supported_vmodl_versions", supportedVmodlVersions);
      svcAttrs.put("build_number", this.currentSettings.getBuildNumber());
      createHmsGroups(ssoAdmin);
      LsHelper lsHelper = new LsHelper(ls);
      ServiceAccountHelper svcAccHelper = new ServiceAccountHelper(lsHelper, ssoAdmin, ssoAdminToken, ssoAdminKey);
      // The service account receives the same GuestUser role, ActAs grant and VC admin privileges
      // as the solution user.
      PrincipalId svcAccUser = createServiceAccount(saUsername, ssoDomain, svcAccHelper, vcHelper, ssoAdmin);

      // Failing to add the groups is only logged, so registration goes ahead even without the
      // copied memberships.
      if (solUserGroups != null) {
         String groupsAsString = Arrays.<Group>stream(solUserGroups)
                 .map(g -> g.getId().getName()).collect(Collectors.joining(","));
         try {
            solUserMgr.addPrincipalGroups(saUsername, ssoDomain, solUserGroups);
            log.info("Service account {} added to groups: {}", saUsername, groupsAsString);
         } catch (InvalidPrincipalFault e) {
            log.warn("Failed to add service account {} to groups: {}", new Object[] { saUsername, groupsAsString, e });
         }
      }

      // Existing HMS registrations for this VC are cleared before the new one is added.
      lsHelper.cleanupHmsRegistrations(vcUuid, ssoAdminKey, ssoAdminToken);
      lsHelper.registerHms(svcAccUser, settings.getSolutionDescription(), svcAttrs, settings.getHmsServerUuid(), vcUuid,
              this.currentSettings.getApplianceVersion(), settings.getHmsApiUrl(),
              this.currentSettings.getCertificate(), ssoAdminKey, ssoAdminToken);
      return vcUuid;
   }

   /**
    * Each call makes three remote calls: service content, a domain-management stub, and then the
    * domain name. Results are not cached.
    */
   private String getDefaultDomainName(Client ssoAdmin) {
      ManagedObjectReference siRef = new MoRef(ServiceInstance.class, "SsoAdminServiceInstance");
      ServiceInstance si = (ServiceInstance)ssoAdmin.createStub(ServiceInstance.class, siRef);
      ServiceContent sic = si.retrieveServiceContent();
      DomainManagementService dms = (DomainManagementService)ssoAdmin.createStub(DomainManagementService.class, sic
              .getDomainManagementService());
      return dms.getSystemDomainName();
   }

   /**
    * Uses the current appliance certificate for the new user, so the certificate in
    * currentSettings must already be the one to publish.
    */
   private PrincipalId createSolutionUser(String solUsername, SolutionUserHelper solUserMgr, VrmsSettings settings, VcHelper vcHelper, Client ssoAdminClient) {
      PrincipalId solUser = solUserMgr.createSolutionUser(solUsername,
              settings.getSolutionDescription(),
              this.currentSettings.getCertificate());

      setupPrincipal(solUser, RoleManagementService.Role.GuestUser, true, vcHelper, ssoAdminClient);

      return solUser;
   }

   private PrincipalId createServiceAccount(String saUser, String ssoDomain, ServiceAccountHelper svcAccHelper, VcHelper vcHelper, Client ssoAdminClient) {
      PrincipalId saPrincipal = svcAccHelper.createServiceAccount(saUser, ssoDomain);

      setupPrincipal(saPrincipal, RoleManagementService.Role.GuestUser, true, vcHelper, ssoAdminClient);

      return saPrincipal;
   }

   /**
    * The SSO role is set before the ActAs grant, and any failure in either is wrapped as
    * SolutionUserCreationError. VC admin privileges are granted only after both succeed, and
    * failures there propagate unwrapped.
    */
   private void setupPrincipal(PrincipalId principalId, RoleManagementService.Role role, boolean actAs,
                               VcHelper vcHelper, Client ssoAdminClient) {
      ManagedObjectReference siRef = new ManagedObjectReference("SsoAdminServiceInstance", "SsoAdminServiceInstance");

      ServiceInstance si = (ServiceInstance)ssoAdminClient.createStub(ServiceInstance.class, siRef);

      RoleManagementService roleMgr = (RoleManagementService)ssoAdminClient
              .createStub(RoleManagementService.class, si.retrieveServiceContent().getRoleManagementService());
      try {
         roleMgr.setRole(principalId, role.name());
         if (actAs) {
            roleMgr.grantWSTrustRole(principalId,
                    RoleManagementService.WSTrustRole.ActAsUser.name());
         }
      } catch (Exception e) {
         String errMsg = "Failed to set principal " + principalId.getName() + " role(s)";
         log.error(errMsg);
         throw new SolutionUserCreationError(errMsg, e);
      }
      vcHelper.grantAdminPrivileges(principalId);
   }

   /**
    * Protected so subclasses can replace or extend the check that runs between settings
    * preparation and the SSO changes.
    */
   protected void onApplianceSettingsPrepared(CurrentApplianceSettings settings) {
      checkCerts();
   }

   /**
    * InvalidPrincipalFault is treated as the groups already existing; any other exception is
    * rethrown as RuntimeException.
    */
   public void createHmsGroups(Client adminClient) {
      GroupDetails hmsAdminsSpec = new GroupDetails("Members of this group are HMS Admin Users");
      GroupDetails hmsRemoteUsersSpec = new GroupDetails("Members of this group are HMS Remote Users");

      ManagedObjectReference siRef = new ManagedObjectReference("SsoAdminServiceInstance", "SsoAdminServiceInstance");

      ServiceInstance si = (ServiceInstance)adminClient.createStub(ServiceInstance.class, siRef);
      try {
         ServiceContent content = si.retrieveServiceContent();

         PrincipalManagementService principalService = (PrincipalManagementService)adminClient
                 .createStub(PrincipalManagementService.class, content.getPrincipalManagementService());

         principalService.createLocalGroup("HmsAdministrators", hmsAdminsSpec);
         principalService.createLocalGroup("HmsRemoteUsers", hmsRemoteUsersSpec);
      } catch (InvalidPrincipalFault invalidPrincipalFault) {
         // The groups already exist.
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Requires currentSettings, since the extension key, file and server UUID come from it. LS
    * registrations, the alarm and the extension go first, then the service account, then the
    * solution user, and the config lock is released last.
    */
   public VrConfig unregister(Client vc, Client ls, Client ssoAdmin, PrivateKey ssoAdminKey, SamlToken ssoAdminToken) {
      unregister(vc, ls, ssoAdminKey, ssoAdminToken, this.currentSettings
              .getExtKey(), this.currentSettings
              .getSettings().getProp("vcextension-config-file"));

      ServiceAccountHelper svcAccHelper = new ServiceAccountHelper(new LsHelper(ls), ssoAdmin, ssoAdminToken, ssoAdminKey);

      svcAccHelper.deleteServiceAccount();
      if (isKeepSolutionUser(vc)) {
         SolutionUserHelper solUserHelper = new SolutionUserHelper(ssoAdmin);
         solUserHelper.deleteLocalPrincipal("com.vmware.vr-" + this.currentSettings
                 .getSettings().getHmsServerUuid());
      }
      releaseConfigLock();
      return this;
   }

   /**
    * Static, so it can run without any loaded settings. The alarm name is "alarm.", the extension
    * key, ".", and the event id. Failing to remove the alarm is only logged, but LS cleanup and
    * extension deletion failures propagate.
    */
   public static void unregister(Client vc, Client ls, PrivateKey ssoAdminKey, SamlToken ssoAdminToken, String hmsExtensionKey, String hmsExtensionFile) {

      log.debug("Try to cleanup HMS LS registrations");
      VcHelper vcHelper = new VcHelper(vc);
      LsHelper lsHelper = new LsHelper(ls);
      lsHelper.cleanupHmsRegistrations(vcHelper.getInstanceUuid(),
              ssoAdminKey, ssoAdminToken);
      log.info("Successful cleanup of HMS LS registrations");

      String alarmSystemName = String.join(".", new CharSequence[] { "alarm", "com.vmware.vcHms",
              "vmConfigurationReplicationFailedEvent" });
      log.info("Try to remove vSphere Replication system alarm \"" + alarmSystemName + "\" from vCenter");
      try {
         vcHelper.removeAlarm(alarmSystemName);
         log.info("Successfully removed vSphere Replication system alarm \"" + alarmSystemName + "\" from vCenter");
      } catch (Exception e) {
         log.warn("Failed to remove vSphere Replication system alarm \"" + alarmSystemName + "\" from vCenter", e);
      }
      log.debug("Try to delete HMS VC extension registration");
      vcHelper.deleteExtension(hmsExtensionKey, hmsExtensionFile);
      log.info("Successfully deleted HMS VC extension registration");
   }

   /**
    * Needs the lock token from prepareAppliance. Only the modified settings are sent as JSON,
    * while the keystore password is taken from the original settings. The script is run directly
    * rather than through the sudo wrapper.
    */
   public void commitApplianceConfiguration(String vcUuid) {
      String modifiedSettings = JSONObject.toJSONString((Map)this.currentSettings.getSettings().getModifiedSettings());
      String ksPassword = this.currentSettings.getSettings()
              .getOriginalSettings().get("hms-keystore-password");
      CommandResult result = this.exec.command(new String[] { "/opt/vmware/hms/bin/va-util.sh", "--ls",
              this.currentSettings.getSettings().getLsUrl(), "--lsthumbprint",
              this.currentSettings.getSettings().getLsThumbprint(), "--cmd", "vrccommit", "--token",
              this.currentSettings.getLockToken(), "--vcuuid", vcUuid, "--ssopassword",
              this.currentSettings.getSsoAdminPassword(), "--ssousername",
              this.currentSettings.getSettings().getSsoAdminUsername(), "--apphost",
              this.currentSettings.getSettings().getHmsAddress(), "--keystorepass", ksPassword, "--keystorealias", "jetty", "--dbuser",
              this.currentSettings.getSettings().getProp("hms-db-user"), "--dbpassword",
              this.currentSettings.getSettings().getProp("hms-db-password"), "--jdbcurl",
              this.currentSettings.getSettings().getProp("javax-persistence-jdbc-url"), "--settings",
              modifiedSettings });

      String jsonResponse = getJsonResponse(result);

      log.debug("Configuration commit result:" + PasswordUtil.ommitPasswords(result));
      // On success, the token is cleared locally so that a later releaseConfigLock does not send a
      // release for it.
      this.currentSettings = new CurrentApplianceSettings(jsonResponse);
      if (this.currentSettings.getError() != null) {
         log.error("Failed to commit appliance configuration: {}", this.currentSettings.getError().toString());
         throw this.currentSettings.getError();
      }
      this.currentSettings.setLockToken(null);
   }

   /**
    * Runs as root. The result is only logged, so a failing command does not raise an error here.
    */
   public void customizeHmsLog4j(String remoteRsyslogHost, String remoteRsyslogPort, String facility) {
      CommandResult result = this.exec.command(vaUtilRootCmd(new String[] { "--cmd", "customizehmslog4j", "--rh",
              remoteRsyslogHost, "--rp", remoteRsyslogPort, "--fac", facility }));
      log.info("customizeHmsLog4j result: " + result);
   }

   /**
    * Runs as root, like customizeHmsLog4j, on the H5 UI log4j2 file at log4jFilePath. The result
    * is only logged.
    */
   public void customizeH5UiLog4j(String remoteRsyslogHost, String remoteRsyslogPort, String facility, String log4jFilePath) {
      CommandResult result = this.exec.command(vaUtilRootCmd(new String[] { "--cmd", "customizeh5uilog4j", "--rh",
              remoteRsyslogHost, "--rp", remoteRsyslogPort, "--fac", facility, "--logpath", log4jFilePath }));
      log.info("customizeH5UiLog4j result: " + result);
   }

   // The JSON payload follows the marker line in the command output.
   private String getJsonResponse(CommandResult commandResult) {
      String stdout = commandResult.getStdout();
      int markerIndex = stdout.indexOf("VR_CONFIG_RESPONSE_JSON_BEGIN");
      if (markerIndex < 0) {
         throw new VrConfigException("Configuration response marker not found in command output.", null,
                 "com.vmware.vr.config.general_failure", null);
      }
      String jsonResponse = stdout.substring(markerIndex + "VR_CONFIG_RESPONSE_JSON_BEGIN"
              .length());
      return jsonResponse;
   }

   public VrmsSettings getVrConfig() {
      return this.currentSettings.getSettings();
   }

   /**
    * Example: configtool("get", "a=1", "b=2") runs the tool with -cmd get, the fixed config file,
    * then "-property a=1 -property b=2". It runs without sudo.
    */
   public CommandResult configtool(String command, String... settings) {
      List<String> args = new ArrayList<>();

      args.add("/opt/vmware/hms/bin/hms-configtool");

      args.add("-cmd");
      args.add(command);

      args.add("-configfile");
      args.add("/opt/vmware/hms/conf/hms-configuration.xml");

      for (String setting : settings) {
         args.add("-property");
         args.add(setting);
      }

      return this.exec.command(args.<String>toArray(new String[0]));
   }

   /**
    * Each entry becomes "key=value". Argument order follows the map's iteration order, so a
    * HashMap gives no fixed order.
    */
   public CommandResult configtool(String command, Map<String, String> settings) {
      List<String> props = new ArrayList<>();
      for (Map.Entry<String, String> entry : settings.entrySet()) {
         props.add(entry.getKey() + "=" + entry.getValue());
      }
      return configtool(command, props.<String>toArray(new String[0]));
   }

   /**
    * Static and runs as the vrms user, while vaUtilRootCmd is the instance variant that runs as
    * root.
    */
   public static String[] vaUtilCmd(String... args) {
      return vaUtilUserCmd("vrms", args);
   }

   public String[] vaUtilRootCmd(String... args) {
      return vaUtilUserCmd("root", args);
   }

   /**
    * The returned command is one argument with shell syntax (an environment assignment and single
    * quotes), so it depends on being run through a shell. Example: a parameter containing x'y
    * becomes x'\''y, which ends the quote, adds a literal quote and reopens it.
    */
   private String[] generatePythonCommand(String commandName, Map<String, Object> parametersMap) {
      String parameters = generatePythonCommandParameters(parametersMap);
      // Escape single quotes so the parameters stay within one shell-quoted argument.
      String quotedParameters = parameters.replace("'", "'\\''");

      String command = "PYTHONPATH=/opt/vmware/share/htdocs/service/hms/cgi/ /usr/bin/python /opt/vmware/share/htdocs/service/hms/cgi/cmd_executor.py -c " + commandName + " -p '" + quotedParameters + "'";

      return new String[] { "/usr/bin/sudo", "-u", "root", command };
   }

   /**
    * Protected so subclasses can change how parameters are serialized. The default is
    * json-simple's JSON output.
    */
   protected String generatePythonCommandParameters(Map<String, Object> parametersMap) {
      return JSONObject.toJSONString(parametersMap);
   }

   /**
    * LinkedHashMap keeps the JSON keys in insertion order. "self-signed" is a JSON boolean here,
    * while installSignedCertCmd sends its flag as the string "true".
    */
   private String[] generateSelfSignedCertificateCmd(String ssoadmin, String ssopassword) {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("ssoadmin", ssoadmin);
      map.put("ssopassword", ssopassword);
      map.put("self-signed", true);

      return generatePythonCommand("ssl", map);
   }

   /**
    * No names (none given, or null) make "alt-names" [].
    */
   private String[] createPrivKeyAndCSRGenerationCommand(Map<String, String> subjectSpec, String[] altNames) {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("cn", subjectSpec.get("CN"));
      map.put("subject-spec", subjectSpec);
      map.put("alt-names", altNames == null ? Collections.emptyList() : Arrays.asList(altNames));

      return generatePythonCommand("generatepkeycsr", map);
   }

   public String[] installSignedCertCmd(String ssoadmin, String ssopassword, String hostname) {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("ssoadmin", ssoadmin);
      map.put("ssopassword", ssopassword);
      map.put("hostname", hostname);
      map.put("install_signed_cert", "true");

      return generatePythonCommand("ssl", map);
   }

   /**
    * The empty map serializes as {}, so the script gets an empty parameter object.
    */
   private String[] restartVamiUiCmd() {
      return generatePythonCommand("restartlighttpd", Collections.emptyMap());
   }

   /**
    * Example: vaUtilUserCmd("vrms", "--cmd", "x") gives sudo, -u, vrms, the script path, --cmd, x.
    */
   public static String[] vaUtilUserCmd(String user, String... args) {
      String[] vaUtilCmd = {
              "/usr/bin/sudo", "-u", user, "/opt/vmware/hms/bin/va-util.sh"
      };
      return (String[])ArrayUtils.addAll((Object[])vaUtilCmd, (Object[])args);
   }

   /**
    * The password is written twice with a newline between, once for each prompt of passwd, and fed
    * as UTF-8 stdin.
    */
   public void setAppliancePassword(String newPassword) {
      String passwd = newPassword + "\n" + newPassword;

      byte[] stdin;
      try {
         stdin = passwd.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {

         throw new RuntimeException();
      }
      this.exec.command(stdin, true, Integer.valueOf(0), newPassword, new String[] { "/usr/bin/passwd", "root" }
      );
   }

   /**
    * Trimming first allows a trailing newline, while any newline inside the key throws. This keeps
    * the input to a single key line.
    */
   private void validateSshKey(String key) {
      key = key.trim();
      if (key.contains("\n")) {
         throw new IllegalArgumentException("Bad ssh key: [" + key + "]");
      }
   }

   public void setRootSshAuthorizedKey(String key) {
      validateSshKey(key);

      byte[] stdin;

      try {
         stdin = key.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {

         throw new RuntimeException();
      }
      // The shell redirect replaces the whole authorized_keys file, so any keys already in it are
      // lost.
      CommandResult result = this.exec.command(stdin, false, Integer.valueOf(0), null, new String[] { "/bin/cat > /root/.ssh/authorized_keys"
      });


      log.info("setRootSshAuthorizedKey result:" + result);
   }

   public void disableSshPasswordAuthentication() {
      // The result is only logged; a failure does not throw.
      CommandResult result = this.exec.command(new String[] { "/opt/vmware/hms/bin/disable-ssh-pass-auth.sh" });

      log.info("disableSshPasswordAuthentication result:" + result);
   }

   public CommandResult service(String service, String action) {
      return this.exec.command(new String[] { "/sbin/service", service, action });
   }

   public CommandResult restartService(String service) {
      return service(service, "restart");
   }

   public CommandResult restartVrms() {
      return restartService("hms");
   }

   /**
    * Runs in this JVM's process without sudo and waits for systemctl to exit. A non-zero exit is
    * only logged.
    */
   public void restartVrmsLocally() throws Exception {
      String command = "/usr/bin/systemctl restart hms";
      Process result = Runtime.getRuntime().exec(command);
      if (result.waitFor() != 0)
         log.info("Unable to restart HMS " + result.getErrorStream());
   }

   public VrConfig disableVrmsLocally() {
      log.debug("Try to disable vrms locally");

      Process stop = null;
      Process disable = null;
      try {
         String stopCommand = "/usr/bin/systemctl stop hms";
         String disableCommand = "/usr/bin/systemctl disable hms";

         // Both processes are started before either is waited on. A non-zero exit from either is
         // logged, and any exception is rethrown as RuntimeException.
         disable = Runtime.getRuntime().exec(disableCommand);
         stop = Runtime.getRuntime().exec(stopCommand);

         if (disable.waitFor() != 0 || stop.waitFor() != 0) {

            InputStream errorStream = (stop.getErrorStream() == null) ? disable.getErrorStream() : stop.getErrorStream();
            log.info("Unable to stop HMS " + errorStream);
            errorStream.close();
         }

         log.info("Successfully disable vrms locally.");
      } catch (Exception e) {
         log.error("Problem detected when stopping HMS Server ");
         throw new RuntimeException(e);
      }

      return this;
   }

   /**
    * get() blocks until every stop finishes. Any Throwable is logged and swallowed, so the fluent
    * chain continues.
    */
   public VrConfig stopHbrsrvuws(Client vcClient) {
      VcHelper vcHelper = new VcHelper(vcClient);
      try {
         vcHelper.stopAllHbrsrvuws().get();
      } catch (Throwable throwable) {
         log.error("Error occurred while stopping hbrsrvuws.", throwable);
      }
      return this;
   }

   /**
    * The remote path ignores the disable command's result and logs only the result of the stop.
    */
   public VrConfig disableVrms(boolean isLocal) {
      if (isLocal) {
         disableVrmsLocally();
      } else {
         this.exec.command(new String[] { "/usr/bin/systemctl", "disable", "hms" });
         CommandResult result = service("hms", "stop");
         log.info("Disable vrms result:" + result);
      }
      return this;
   }

   /**
    * Takes all VC and keystore values from the loaded settings. The same keystore password is
    * passed both as the key password and as the store password.
    */
   public CommandResult waitVrms() {
      VrmsSettings settings = getVrConfig();
      String vcAddress = settings.getLocalVcAddress();
      String vcPort = settings.getLocalVcPort();
      String vcThumbprint = settings.getLocalVcThumbprint();
      String keystorePass = settings.getHmsKeystorePassword();
      return this.exec.command(vaUtilCmd(new String[] { "--cmd", "waithms", "--host", vcAddress, "--port", vcPort, "--thumbprint", vcThumbprint, "--keystore", KEYSTORE, "--keypass", keystorePass, "--keystorepass", keystorePass, "--keystorealias", "jetty",
              "--ext-key",
              "com.vmware.vcHms" }));
   }

   /**
    * Does nothing when no token is held. The token is cleared only on exit code 0, so after a
    * failed release it remains and the release can be retried.
    */
   public void releaseConfigLock() {
      log.debug("Release configuration lock: " + ((this.currentSettings.getLockToken() != null) ? this.currentSettings.getLockToken() : "already released"));
      if (this.currentSettings.getLockToken() != null) {
         CommandResult result = this.exec.command(vaUtilCmd(new String[] { "--cmd", "vrcrelease", "--token", this.currentSettings.getLockToken() }));
         log.info("Release lock command result:" + result);

         if (result.exitCode == 0) {
            this.currentSettings.setLockToken(null);
         }
      }
   }

   public CommandResult enableHbrSyslog(String remoteHost, String remotePort) {
      CommandResult result = this.exec.command(vaUtilRootCmd(new String[] { "--cmd", "enablehbrsyslog", "--rh", remoteHost, "--rp", remotePort }));
      log.info("enableHbrSyslog result:" + result);
      return result;
   }

   /**
    * The UI restart runs only when certificate generation exits 0. The generation result is
    * returned, and the restart result is only logged.
    */
   public CommandResult generateSslCert(String ssoadmin, String ssopassword) {
      String[] generateSslCertCmd = generateSelfSignedCertificateCmd(ssoadmin, ssopassword);
      CommandResult result = this.exec.command(null, false, Integer.valueOf(0), null, generateSslCertCmd);
      if (result.exitCode == 0) {
         String[] cmd = restartVamiUiCmd();
         CommandResult restartResult = this.exec.command(null, false, Integer.valueOf(0), null, cmd);
         log.info("restartlighttpd result:" + restartResult);
      }
      return result;
   }

   /**
    * Blank subject fields get fixed defaults, but the common name does not, so a null CN is passed
    * through as null.
    */
   public CommandResult generatePrivateKeyAndCSR(String country, String state, String locality, String organizationUnit, String organization, String commonName, String... altNames) {
      Map<String, String> subjectSpec = new HashMap<>();
      subjectSpec.put("C", StringUtils.isNotEmpty(country) ? country : "US");
      subjectSpec.put("ST", StringUtils.isNotEmpty(state) ? state : "Example State");
      subjectSpec.put("L", StringUtils.isNotEmpty(locality) ? locality : "Example City");
      subjectSpec.put("OU", StringUtils.isNotEmpty(organizationUnit) ? organizationUnit : "IT");
      subjectSpec.put("O", StringUtils.isNotEmpty(organization) ? organization : "Example Corp.");
      subjectSpec.put("CN", commonName);
      String[] generateSslCertCmd = createPrivKeyAndCSRGenerationCommand(subjectSpec, altNames);
      CommandResult result = this.exec.command(null, false, Integer.valueOf(0), null, generateSslCertCmd);
      log.info("generatePrivateKeyAndCSR result:" + result);
      return result;
   }

   /**
    * The signed certificate text goes to the command on stdin as UTF-8. The UI restart runs only
    * on exit 0, as in generateSslCert.
    */
   public CommandResult installSignedCert(String ssoadmin, String ssopassword, String hostname, String signedContent) {
      String[] generateSslCertCmd = installSignedCertCmd(ssoadmin, ssopassword, hostname);

      byte[] stdin;
      try {
         stdin = signedContent.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
      CommandResult result = this.exec.command(stdin, false, Integer.valueOf(0), null, generateSslCertCmd);
      if (result.exitCode == 0) {
         String[] cmd = restartVamiUiCmd();
         CommandResult restartResult = this.exec.command(null, false, Integer.valueOf(0), null, cmd);
         log.info("restartlighttpd result:" + restartResult);
      }
      return result;
   }

   private void checkCerts() {
      VrmsSettings settings = this.currentSettings.getSettings();
      String lsUrl = settings.getLsUrl();
      String lsThumb = settings.getLsThumbprint();
      String truststorePass = settings.getHmsKeystorePassword();
      String vcAddress = settings.getLocalVcAddress();
      String vcPort = settings.getLocalVcPort();

      CommandResult cmdResult = this.exec.command(vaUtilCmd(new String[] { "--cmd",
              "lookupservicecheck", "--ls", lsUrl, "--lsthumbprint", lsThumb, "--truststorepasswd", truststorePass, "--vc",
              "http://" + vcAddress + ":" + vcPort + "|" + "https" + "://" + "sdkTunnel" + ":" + "8089" }));

      log.info("lookupservicecheck result: " + PasswordUtil.ommitPasswords(cmdResult));

      JSONObject cmdJson = (JSONObject)JSONValue.parse(cmdResult.getStdout());
      // If stdout is not JSON, the check fails and the configuration stops.
      if (null == cmdJson) {
         throw new VrConfigException("Failed to parse lookupservicecheck result.", null,
                 "com.vmware.vr.config.unable_to_validate_certificate", null);
      }
      String resultJson = (String)cmdJson.get("result");
      if (!"ok".equals(resultJson)) {
         throw new VrConfigException("Failed to validate LookupService/vCenter certificates: " + resultJson, null,
                 "com.vmware.vr.config.unable_to_validate_certificate", null);
      }

      // Per-endpoint validity is enforced only when hms-trust-mode is exactly "0". A missing
      // "valid" value passes, and otherwise it must equal "true" after trimming, ignoring case.
      boolean isStrictCerts = "0".equals(settings.getPropValue("hms-trust-mode"));
      if (isStrictCerts) {
         JSONObject lsJson = (JSONObject)cmdJson.get("ls");
         String lsValid = (String)lsJson.get("valid");
         if (lsValid != null && !"true".equalsIgnoreCase(lsValid.trim())) {
            throw new VrConfigException("Failed to validate LookupService certificate: " + lsValid, null,
                    "com.vmware.vr.config.unable_to_validate_certificate", null);
         }

         JSONObject vcJson = (JSONObject)cmdJson.get("vc");
         String vcValid = (String)vcJson.get("valid");
         if (vcValid != null && !"true".equalsIgnoreCase(vcValid.trim()))
            throw new VrConfigException("Failed to validate vCenter certificate: " + vcValid, null,
                    "com.vmware.vr.config.unable_to_validate_certificate", null);
      }
   }
}
