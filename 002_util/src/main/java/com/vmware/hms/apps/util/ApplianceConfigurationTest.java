/*
 * Runs a fixed series of appliance checks and reports the first failure as one JSON object on
 * stdout. verifyCurrentConfig checks, in order, the lookup service and its SSO signing
 * certificates, the local keystore entry, the SSO solution user, this server's lookup service
 * registration and disk usage. Each check throws ConfigurationState on failure, which skips the
 * later checks. ConfigurationState carries a message id and parameters and also serves as the
 * result: run writes it as msgId and params. A null msgId with empty params means every check
 * passed, and any other exception is reported as the unknown-status id.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.HmsPlatformService;
import com.vmware.jvsl.sso.ServiceAccountStsService;
import com.vmware.jvsl.sso.SsoAdminService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ApplianceConfigurationTest extends App {

    /**
     * Unchecked, so checks can throw it through methods that don't declare it; its message is a
     * message id rather than text, and args are the parameters for that id.
     */
    public static class ConfigurationState extends RuntimeException {

        private static final long serialVersionUID = 684222048353426L;

        protected final String[] args;

        /**
         * The success value: null message and cause, empty args.
         */
        public ConfigurationState() {
            super(null, null);
            this.args = new String[] {};
        }

        public ConfigurationState(final String message, final Throwable cause, final String... args) {
            super(message, cause);
            this.args = args;
        }

        public String[] getArgs() {
            return this.args;
        }

        @Override
        public String toString() {
            return "ConfigurationState [args=" + Arrays.toString(this.args) + ", getMessage()=" + this.getMessage()
                    + "]";
        }
    }

    protected static final String STATUS_UNKNOWN = "error.config.status.unknown";
    protected static final String LS_NOT_CONFIGURED = "error.ls.not.configured";
    protected static final String LS_NOT_UPTODATE = "error.ls.not.uptodate";
    protected static final String SSO_BAD_USER = "error.sso.bad.user";
    protected static final String BAD_KEYSTORE = "error.config.keystore";
    protected static final String HIGH_DISK_SPACE_USAGE_ERROR = "error.high.disk.space.usage";
    protected static final String HIGH_DISK_SPACE_USAGE_WARNING = "warning.high.disk.space.usage";
    protected static final String[] FILESYSTEMS_DISKUSAGE_TO_CHECK = new String[] { "/", "/opt/vmware/logs",
            "/var/lib/vrmsdb", "/opt/vmware/support", "/opt/vmware/heapdump" };

    /**
     * Thresholds are inclusive percentages compared with the float usage from df: 85 already warns
     * and 95 already errors.
     */
    protected static final byte DISK_USAGE_WARNING_THRESHOLD = 85;
    protected static final byte DISK_USAGE_ERROR_THRESHOLD = 95;

    /**
     * serviceattr is a JSON object of string values that is compared with the registered service
     * attributes.
     */
    protected static final String REQUIRED_ARGS[] = new String[] { "ls", "lsthumbprint", "username", "keystore",
            "keystorealias", "keypass", "keystorepass", "hmsserveruuid", "hmsaddress", "hmsvmomiport", "serviceattr" };

    @Override
    public void run(String[] args) throws Exception {
        // Initialize the VMODL packages used by the checks
        VmodlContext.initContext(new String[] { VIM_VMODLPKG, // NOSONAR
                "com.vmware.vim.binding.sso", "com.vmware.vim.binding.lookup" });

        ObjectMapper mapper = new ObjectMapper();
        // Write the result as JSON to stdout so that the caller can parse it.
        ConfigurationState result;
        try {
            verifyCurrentConfig(args);
            result = new ConfigurationState();
        } catch (ConfigurationState ce) {// NOSONAR
            result = ce;
            // The cause, when present, goes to stderr through printStackTrace, so stdout holds
            // only the JSON.
            if (ce.getCause() != null) {
                ce.getCause().printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is only printed; the response carries no params for it.
            result = new ConfigurationState(STATUS_UNKNOWN, null);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("msgId", result.getMessage());
        response.put("params", result.getArgs());
        // For example, a logs filesystem at 96% yields msgId error.high.disk.space.usage with
        // params ["/opt/vmware/logs"].
        mapper.writeValue(System.out, response);
    }

    protected void verifyCurrentConfig(String[] arguments) throws Exception {
        ArgParser args = new ArgParser(arguments, REQUIRED_ARGS);
        // 1. Check if we can get lookup service
        String lsUri = args.getArg("ls");
        String lsThumbprint = args.getArg("lsthumbprint");
        // isBlank covers null, empty and whitespace-only values, so an absent value reports
        // LS_NOT_CONFIGURED rather than a connection error.
        if (StringUtils.isBlank(lsUri) || StringUtils.isBlank(lsThumbprint)) {
            throw new ConfigurationState(LS_NOT_CONFIGURED, null);
        }
        HmsLookupService lookupSvc;
        X509Certificate[] signingCerts;
        try {
            lookupSvc = HmsLookupServiceFactory.getLookupService(lsUri, lsThumbprint);
            // 2. Check if we can get signing certificates from the
            // SSO service pointed to by lookup service
            signingCerts = new SsoAdminService(lookupSvc.getAdminEndpoint()).getSigningCerts();
        } catch (Exception e) {
            // Any failure reaching the lookup service or the SSO admin endpoint is reported with
            // the LS URI as the only parameter.
            throw new ConfigurationState(LS_NOT_UPTODATE, e, lsUri);
        }

        // 3. Check keystore
        String ksalias = args.getArg("keystorealias");
        String kspass = args.getArg("keystorepass");
        String keypass = args.getArg("keypass");
        String keystore = args.getArg("keystore");
        X509Certificate cert;
        PrivateKey pkey;
        // A wrong password, an unknown alias or an entry of the wrong type (ClassCastException)
        // all end in BAD_KEYSTORE without params.
        try {
            KeyStore ks = KeyStoreUtil.loadKeystore(keystore, kspass);
            cert = (X509Certificate) ks.getCertificate(ksalias);
            if (cert == null) {
                throw new RuntimeException("Keystore entry not found for alias: " + ksalias);
            }
            pkey = (PrivateKey) ks.getKey(ksalias, keypass.toCharArray());
        } catch (Exception e) {
            throw new ConfigurationState(BAD_KEYSTORE, e);
        }

        // 4. Check solution user
        checkSsoUser(args, lookupSvc, signingCerts);
        // 5. Check service registration
        checkLsRegistration(args, lookupSvc, cert);
        // 6. Check disk space usage
        checkDiskSpaceUsage();
    }

    /**
     * Requests a token from the STS endpoint found through the lookup service, passing the signing
     * certificates from step 2, the hms-sa-file property and 300 seconds (5 minutes). The token's
     * subject name must equal the username argument. A failed request and a name mismatch both
     * surface as SSO_BAD_USER.
     */
    protected void checkSsoUser(ArgParser args, HmsLookupService lookupSvc, X509Certificate[] signingCerts) {
        ServiceAccountStsService sts;
        try {
            sts = new ServiceAccountStsService(lookupSvc.getStsEndpoint(),
                    lookupSvc.getServiceAccountManagementEndpoint(), signingCerts,
                    getConfigService().getProperty("hms-sa-file"),
                    TimeUnit.MINUTES.toSeconds(5));
            SamlToken solToken = sts.getToken();
            if (!args.getArg("username").equals(solToken.getSubject().getName())) {
                throw new RuntimeException("Solution username is not up-to-date");
            }
        } catch (Exception e) {
            throw new ConfigurationState(SSO_BAD_USER, e);
        }
    }

    /**
     * Looks up this server's registration by hmsserveruuid and requires the endpoint URL, first
     * certificate, version and attributes to match in that order. The first mismatch throws. Every
     * failure, including a non-numeric port or malformed serviceattr JSON, becomes LS_NOT_UPTODATE
     * with the LS URI.
     */
    protected void checkLsRegistration(ArgParser args, HmsLookupService lookupSvc, X509Certificate cert) {
        HmsPlatformService hmsReg;
        try {
            hmsReg = lookupSvc.findHmsByUuid(args.getArg("hmsserveruuid"));
            if (hmsReg == null) {
                throw new RuntimeException(
                        "HMS LS registration not found for HMS instance UUID: " + args.getArg("hmsserveruuid"));
            }
            URI hmsUrl = new URI("https", null, args.getArg("hmsaddress"), Integer.parseInt(args.getArg("hmsvmomiport")),
                    null, null, null);

            if (!hmsUrl.equals(hmsReg.getUri())) {
                throw new RuntimeException("HMS LS registration endpoint URL is not up-to-date");
            } else if (!cert.equals(hmsReg.getCerts()[0])) {
                throw new RuntimeException("HMS LS registration endpoint cert is not up-to-date");
            }

            if (!com.vmware.hms.App.VERSION.equals(hmsReg.getVersion())) {
                throw new RuntimeException("VRMS LS registration service version is not up-to-date");
            }

            ObjectMapper mapper = new ObjectMapper();
            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
                // This is intentional.
            };

            Map<String, String> serviceAttr = mapper.readValue(args.getArg("serviceattr"), typeRef);
            // Check the service attributes
            Map<String, String> attributes = hmsReg.getAttributes();
            // vc_uuid is dropped from the registered attributes so it is ignored; a serviceattr
            // containing vc_uuid can therefore never match.
            attributes.remove("vc_uuid");

            if (!attributes.equals(serviceAttr)) {
                throw new RuntimeException("Service attributes don't match");
            }
        } catch (Exception e) {
            throw new ConfigurationState(LS_NOT_UPTODATE, e, lookupSvc.getLsUri().toString());
        }

    }

    /**
     * Two passes make an error-level filesystem win over a warning one whatever the map order.
     * With / at 90% and /opt/vmware/logs at 96%, the result is the error for /opt/vmware/logs.
     * Mount points missing from the df output are simply not checked.
     */
    protected void checkDiskSpaceUsage() throws IOException, InterruptedException {
        Map<String, Float> filesystemsDiskUsageMap = getFileSystemDiskUsage();
        for (Map.Entry<String, Float> entry : filesystemsDiskUsageMap.entrySet()) {
            if (entry.getValue() >= DISK_USAGE_ERROR_THRESHOLD) {
                throw new ConfigurationState(HIGH_DISK_SPACE_USAGE_ERROR, null, entry.getKey());
            }
        }
        for (Map.Entry<String, Float> entry : filesystemsDiskUsageMap.entrySet()) {
            if (entry.getValue() >= DISK_USAGE_WARNING_THRESHOLD) {
                throw new ConfigurationState(HIGH_DISK_SPACE_USAGE_WARNING, null, entry.getKey());
            }
        }
    }

    private Map<String, Float> getFileSystemDiskUsage() throws IOException, InterruptedException {
        /* Get the filesystems disk usage:
         Output is expected to be in format:
         Filesystem            Size  Used Avail Use% Mounted on
         /dev/sda2              98G  7.5G   85G   9% /
         /dev/mapper/logs-logs
         50G   97M   47G   1% /opt/vmware/logs
         /dev/mapper/vrm-heap_dump
         5.0G   69M  4.7G   2% /opt/vmware/heapdump
         /dev/mapper/vrm-support
         9.8G   18M  9.3G   1% /opt/vmware/support
         /dev/mapper/vrm-vrmsdb_vmdir
         20G   68M   19G   1% /var/lib/vrmsdb
         */

        Map<String, Float> filesystemsDiskUsageMap = new HashMap<>();
        List<String> output = getDiskUsageFromOs();

        // From every line of the output extract the usage percentage and the mount point

        Pattern pattern = Pattern.compile("(\\d+)%[ ]+(/.*)");
        // For example, "/dev/sda2 98G 7.5G 85G 9% /" gives group 1 "9" and group 2 "/", stored as
        // / -> 9.0; find() scans inside the line, so the leading device and size columns are
        // skipped.
        for (String line : output) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                filesystemsDiskUsageMap.put(matcher.group(2), Float.valueOf(matcher.group(1)));
            } else {
                // Any grep-selected line without a percentage aborts the whole check, and run then
                // reports the unknown status.
                throw new RuntimeException("Failed to get filesystem usage information from line: " + line);
            }
        }
        return filesystemsDiskUsageMap;
    }

    /**
     * The pipe needs a shell, hence /bin/sh -c. Each pattern is anchored with $, so a line is kept
     * only when it ends with one of the mount points. This also drops the device-name-only lines
     * of wrapped df output.
     */
    private List<String> getDiskUsageFromOs() throws IOException, InterruptedException {
        // We use "grep" command in order to filter the output of "df" command. Below is example for generated command:
        // df -h | grep -e "/$" -e "/opt/vmware/logs$" -e "/var/lib/vrmsdb$" -e "/opt/vmware/support$" -e "/opt/vmware/heapdump$"
        // Output example:
        // /dev/sda2              98G   10G   83G  11% /
        // /dev/mapper/logs-logs  50G   97M   47G   1% /opt/vmware/logs
        // /dev/mapper/vrm-heap_dump
        //                        5.0G   69M  4.7G   2% /opt/vmware/heapdump
        // /dev/mapper/vrm-support
        //                        9.8G   19M  9.3G   1% /opt/vmware/support
        // /dev/mapper/vrm-vrmsdb_vmdir
        //                        15G   98M   15G   1% /var/lib/vrmsdb
        StringBuilder cmd = new StringBuilder();
        cmd.append("df -h");
        cmd.append(" | grep");

        for (String filesystem : FILESYSTEMS_DISKUSAGE_TO_CHECK) {
            cmd.append(" -e \"");
            cmd.append(filesystem);
            cmd.append("$\"");
        }

        Process process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd.toString() });

        // stdout is read to the end before waitFor, so the child cannot block on a full pipe.
        List<String> output = IOUtils.readLines(process.getInputStream(), Charset.defaultCharset());
        int exitCode = process.waitFor();
        // The pipeline's status is grep's, so it is also nonzero (1) when no line matched, not
        // only when df fails.
        if (exitCode != 0) {
            throw new RuntimeException("Failed to obtain filesystem usage information. Exit code: " + exitCode
                    + ". Output is: " + output + ".");
        }
        return output;
    }

}
