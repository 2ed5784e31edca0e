/*
 * Runs the VR appliance reconfiguration step of a migration upgrade without a real command line.
 * setup turns values from a Properties object into a fixed argument array, parses it with Commons
 * CLI, and passes the result to CommandBase's run. run then drives vrConfig to prepare the
 * appliance and reconfigure the VR. It uses inherited fields (lsUri, lsThumbprint, vmId, vc, ls,
 * ssoAdmin, privateKey, token) together with SSO credentials and the management address read again
 * from the same Properties.
 */
package com.vmware.hms.apps.util.upgrade;

import com.vmware.hms.config.cli.command.CommandBase;

import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class VrMigrationUpgradeVrReConfig extends CommandBase{
    /**
     * Source of every value this command uses: hms-ls-url, hms-ls-thumbprint, hms-localvc-address,
     * ssoadmin, ssopassword, vm-mo-id and hms-address.
     */
    private Properties properties = null;

    public VrMigrationUpgradeVrReConfig(Properties properties) throws ParseException {
        this.properties = properties;
    }

    public void setup() throws Exception {
        Options options =  new Options();
        Option lsurloption = new Option("lsurl", "lookupServiceUrl", true, null);
        Option lsThumbprintOption =
                new Option("lsthumbprint", "lookupServiceThumbprint", true, null);
        Option isLocalExecOption = new Option("islocal", "islocal", true, null);
        Option vcAddressOption = new Option("vcAddress", "vcAddress", true, null);
        Option ssoAdminOption = new Option("ssoadmin", "ssoadmin", true, null);
        Option ssoPasswordOption = new Option("ssopassword", "ssopassword", true, null);
        options.addOption(lsurloption);
        options.addOption(lsThumbprintOption);
        options.addOption(isLocalExecOption);
        options.addOption(vcAddressOption);
        options.addOption(ssoAdminOption);
        options.addOption(ssoPasswordOption);
        options.addOption("i", "vmid", true,
                "VirtualMachine ManagedObjectID of the VR " + "Appliance in the VC inventory.");
        // Pairs each long option with its property value; islocal is always passed as the literal
        // true, whatever the properties contain.
        String args[] = {"--lsurl", properties.getProperty("hms-ls-url"), "--lsthumbprint",
                properties.getProperty("hms-ls-thumbprint"), "--vcAddress",
                properties.getProperty("hms-localvc-address"), "--ssoadmin",
                properties.getProperty("ssoadmin"), "--ssopassword",
                properties.getProperty("ssopassword"), "--islocal", "true", "--vmid",
                properties.getProperty("vm-mo-id")};
        CommandLineParser parser = new BasicParser();
        // BasicParser matches the double-dash tokens to the long option names declared above, e.g.
        // --vmid to the option whose short name is i.
        CommandLine commandLine = parser.parse(options, args);
        if (commandLine != null) {
            super.run(commandLine);
        }
    }

    @Override
    protected void run() throws Exception {
        // The SSO username and password and the management address come straight from properties
        // here, not from the parsed command line; both boolean flags passed to prepareAppliance
        // are false.
        vrConfig
                .prepareAppliance(lsUri, lsThumbprint, false, false)
                .setSsoAdminPassword(properties.getProperty("ssopassword"))
                .setSsoAdminUsername(properties.getProperty("ssoadmin"))
                .setManagementAddress(properties.getProperty("hms-address"))
                .reconfigVr(vmId.getValue(), vc.getClient(), ls.getClient(),
                    ssoAdmin.getClient(), privateKey, token);
    }

    @Override
    public String getName() {
        return VrMigrationUpgradeVrReConfig.class.getCanonicalName();
    }
}
