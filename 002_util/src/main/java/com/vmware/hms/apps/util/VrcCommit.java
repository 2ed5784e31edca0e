/*
 * Commits an appliance configuration. It first checks that the solution user behind the STS token
 * holds the required role on the root folder of the vCenter whose UUID is given. It then merges
 * database defaults and the JSON-supplied overrides into one Properties set. Finally, through
 * configLock.release with the caller's token, it writes the config file, updates the extension
 * descriptor, runs the config tool and enables the hms service. run must call checkVcPrivileges
 * first, because that call fills vcEndpoint, which run reads right after.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.apps.util.lock.ConfigOperation;
import com.vmware.hms.apps.util.subprocess.Subprocess;
import com.vmware.hms.apps.util.util.VrConfigAction;
import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.config.db.DbConfigurer;
import com.vmware.hms.config.helper.ExtensionConfigHelper;
import com.vmware.hms.config.vo.VrmsSettings;
import com.vmware.hms.configtool.ConfigurationProcessor;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.vc.SsoVcAuth;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configure the appliance. This function configures the database and the host
 * connection. Once this is complete, it finishes the configuration and brings
 * up the service.
 *
 */
public class VrcCommit extends VrConfigAction {

    private static final String SSH_HOST_KEY_FILE = "/etc/ssh/ssh_host_rsa_key.pub";
    /**
     * Per-slot limit for the host key string; getSshHostKey splits a key into at most two slots of
     * this size, so a key over twice this length is rejected.
     */
    private static final int SSH_HOST_KEY_MAX_LENGTH = 255;

    /**
     * Filled by checkVcPrivileges from the lookup service registration; it stays null until that
     * method has run.
     */
    protected ServiceEndpoint vcEndpoint;
    protected String solUsername;
    private final ObjectMapper mapper = new ObjectMapper();
    private static final String DEFAULT_LS_PORT = "443";
    private static final String SYSTEMCTL = "/usr/bin/systemctl";

    @Override
    protected String[] getVmodlPackages() {
        return new String[] { "com.vmware.vim.binding.vim" };
    }

    @Override
    protected String[] getRequiredArgs() {
        // "settings" must be a JSON object mapping strings to strings, since run parses it into a
        // HashMap<String, String>.
        return new String[] { "vcuuid", "token", "settings" };
    }

    protected void checkVcPrivileges(String vcUuid) throws EntryNotFoundFault {

        // Use lookup to find the URL of the VC
        final VcFactory vcFactory = new VcFactory();
        // The lookup service connection is only needed to resolve the endpoint, so it is closed
        // before the vCenter session opens.
        try (final LookupSvcConnection lsconn = ssoInfo.getLsFactory().acquire(ssoInfo.getLsSettings())) {
            vcEndpoint = lsconn.fromInfo(lsconn.getServiceRegistration().get(vcUuid), "vmomi", "com.vmware.vim");
        }

        // ensure the vR appliance solution user has the necessary privilege
        final SamlToken token = stsService.getToken();

        solUsername = token.getSubject().getName();
        VlsiSettings vcSettings = ctx.makeSettings(vcEndpoint, version8.class)
                .setAuthenticator(new SsoVcAuth(stsService.getPrivateKey(), token, "en"));

        try (VcConnection vc = vcFactory.acquire(vcSettings)) {
            ManagedEntity rootFolder = vc.createStub(ManagedEntity.class, vc.getContent().getRootFolder());
            int[] effectiveRoles = rootFolder.getEffectiveRole();
            for (int role : effectiveRoles) {
                // Returning here is the only successful exit; if no effective role equals -1, the
                // loop ends and the exception below is thrown.
                if (role == -1) {
                    return;
                }
            }
        }

        throw new RuntimeException(
                "VR solution user does not have the necessary permissions in the vCenter Server " + vcUuid);
    }

    @Override
    protected void run(ArgParser argParser) throws Exception {
        final Properties updatedConfig = new Properties();
        final String localVcUuid = argParser.getArg("vcuuid");

        // validate vc privileges of the solution user
        this.checkVcPrivileges(localVcUuid);

        // set up local vc address
        updatedConfig.setProperty("hms-localvc-address", vcEndpoint.getUrl().getHost());
        updatedConfig.setProperty("hms-localvc-thumbprint", vcEndpoint.getThumbprint());

        // Database user, password and JDBC URL fall back to the embedded database defaults when
        // their optional arguments are absent.
        updatedConfig.setProperty("hms-db-user", argParser.getArg("dbuser", DbConfigurer.getEmbeddedDbProperties().getUser()));
        updatedConfig.setProperty("hms-db-password", argParser.getArg("dbpassword", DbConfigurer.getEmbeddedDbProperties().getPassword()));
        updatedConfig.setProperty("javax-persistence-jdbc-url", argParser.getArg("jdbcurl", DbConfigurer.getEmbeddedDbProperties().getJdbcUrl()));

        final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
        };

        // Entries from the settings JSON are copied after the database values, so a settings key
        // with the same name overrides them.
        final Map<String, String> modifiedSettings = mapper.readValue(argParser.getArg("settings"), typeRef);

        for (final Map.Entry<String, String> entry : modifiedSettings.entrySet()) {
            updatedConfig.setProperty(entry.getKey(), entry.getValue());
        }

        // Database properties derived from the merged config are added last, so they win over any
        // matching keys set above.
        updatedConfig.putAll(new DbConfigurer().getDbProperties(updatedConfig).toConfigXmlSettings());

        // The reconfiguration runs as the operation passed to configLock.release with the caller's
        // token; the RandomAccessFile argument is not used.
        configLock.release(argParser.getArg("token"), new ConfigOperation<Void>() {
            @Override
            public Void call(RandomAccessFile raf) throws IOException {
                try {
                    reconfigureAppliance(updatedConfig, localVcUuid);
                } catch (CertificateEncodingException | ConfigurationException | NoSuchAlgorithmException | InterruptedException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                return null;
            }
        });
    }

    /**
     * Reads the public key file, joins its first two whitespace-separated terms with one space and
     * returns them in a two-slot array. For example, a 300-character result fills slot 0 with the
     * first 255 characters and slot 1 with the remaining 45. A result of 255 or fewer characters
     * leaves slot 1 null, and one longer than 510 is rejected. A missing file or one with fewer
     * than two terms also fails, and every failure is rethrown as a RuntimeException.
     */
    private String[] getSshHostKey() {
        File sshFile = new File(SSH_HOST_KEY_FILE);
        String[] hostkey = new String[2];
        try {
            if (sshFile != null) {
                byte[] fileAsBytes = Files.readAllBytes(sshFile.toPath());
                String fileAsString = new String(fileAsBytes, Charset.defaultCharset());

                String[] terms = fileAsString.split("\\s+");

                String hash = terms[0] + " " + terms[1];
                if (hash.length() <= SSH_HOST_KEY_MAX_LENGTH) {
                    hostkey[0] = hash;
                } else if (hash.length() > SSH_HOST_KEY_MAX_LENGTH * 2) {
                    throw new RuntimeException("SSH host keys longer than " + hash.length()
                    + " characters are not supported.");
                } else {
                    hostkey[0] = hash.substring(0, SSH_HOST_KEY_MAX_LENGTH);
                    hostkey[1] = hash.substring(SSH_HOST_KEY_MAX_LENGTH);
                }
            }
            return hostkey;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    protected void reconfigureAppliance(Properties updatedConfig, String localVcUuid)
            throws ConfigurationException, IOException, InterruptedException, CertificateEncodingException,
            NoSuchAlgorithmException {

        // If this is the first configuration of hms in this vm, this
        // command will be "config".
        // If an existing embedded database is found, this command
        // will be "reconfig". Only "config" passes the local vc uuid
        // and enables the hms service.
        String configToolCommand;
        // The merged settings are written to the config file before the properties are read back
        // below, so VrmsSettings and the database check see the new values.
        ConfigurationProcessor.updateXml(configFileLocation, updatedConfig);
        VrmsSettings settings = new VrmsSettings(getConfigService().getAllProperties());

        final boolean isEmbeddedDb = new DbConfigurer().getDbProperties(getConfigService().getAllProperties()).isEmbeddedDb();

        if (isEmbeddedDb) {
            String cmd = "/opt/vmware/hms/bin/embedded-db.sh";
            Subprocess.exec(cmd, "--check", "-y");

            // The --status output decides the command: exactly "ok" after trimming means an
            // existing database and selects "reconfig", and anything else selects "config".
            String stdout = Subprocess.exec(cmd, "--status").getStdout();
            boolean existing = "ok".equals(stdout.trim());

            configToolCommand = existing ? "reconfig" : "config";
        }
        else {
            configToolCommand = "config";
        }

        String[] hostkey = this.getSshHostKey();

        // Writes extension.xml from the template, filling in the service URLs, admin email, VM id,
        // both host key slots and the SHA-256 thumbprint of cert.
        new ExtensionConfigHelper().updateExtensionConfig(
                "/opt/vmware/hms/conf/extension-template.xml",
                "/opt/vmware/hms/conf/extension.xml",
                settings.getHmsApiUrl(),
                settings.getAdminEmail(),
                settings.getAdminEmail(),
                SslUtil.calcThumbprint(cert, "SHA-256"),
                settings.getVmId(),
                settings.getConfigUrl(),
                settings.getHealthUrl(),
                hostkey);

        final List<String> configtoolArgs = new ArrayList<>(
                Arrays.asList("-cmd", configToolCommand,
                              "-configfile", configFileLocation,
                              "-property", "hms-server-uuid=" + settings.getHmsServerUuid()));

        // Only a first configuration passes the local vCenter UUID to the config tool.
        if ("config".equals(configToolCommand)) {
            configtoolArgs.add("-localvcuuid");
            configtoolArgs.add(localVcUuid);
        }

        final int configtoolExitCode = com.vmware.hms.configtool.App.go(configtoolArgs.toArray(new String[configtoolArgs.size()]));

        // The service is enabled only when the config tool returned 0 on a "config" run; on
        // "reconfig" or a non-zero exit code the method returns without touching the service.
        if (configtoolExitCode == 0 && "config".equals(configToolCommand)) {

            // since we successfully configured the database and host connection and
            // it seems everything got started fine, let's enable the hms service
            Subprocess.ShellResult enableResult = Subprocess.exec(SYSTEMCTL, "enable", "hms");
            if (enableResult.getExitCode() != 0) {
                throw new RuntimeException("Failed to enable hms service:\n" + enableResult.getStderr());
            }
        }
    }
}
