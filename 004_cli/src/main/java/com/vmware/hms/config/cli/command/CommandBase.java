/*
 * Shared base for the commands. Its run(CommandLine) turns the common options into open
 * connections and a VrConfig, then calls the subclass's run(). Along the way it resolves the
 * vCenter UUID and gets a bearer SAML token from the STS found through the Lookup Service. With
 * that token it opens vCenter, Lookup Service and SSO admin connections, locates the appliance VM
 * and picks a local or in-guest command executor. Subclasses may use cmdLine, vrConfig, vc, ls,
 * ssoAdmin, vmId and token only inside run(), while those connections are open.
 */
package com.vmware.hms.config.cli.command;

import com.vmware.hms.config.RemoteCommandExecutor;
import com.vmware.hms.config.VrConfig;
import com.vmware.hms.config.cli.Command;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.hms.config.vix.ApplianceCommandExecutor;
import com.vmware.hms.config.vix.VixRemoteExecutor;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.sso.SsoAdminConnection;
import com.vmware.vlsi.client.sso.SsoAdminServiceAuthenticator;
import com.vmware.vlsi.client.sso.StsService;
import com.vmware.vlsi.client.vc.SsoVcAuth;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;
import com.vmware.vlsi.util.MoRef;

import java.net.InetAddress;
import java.net.URI;
import java.security.PrivateKey;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class CommandBase implements Command {

   static {
      // Runs once when the class loads, registering the vim and lookup binding packages before any
      // command builds VMODL objects.
      VmodlContext.initContext(new String[] {
         "com.vmware.vim.binding.vim",
         "com.vmware.vim.binding.lookup",
      });
   }

   public static final String DEFAULT_APPLIANCE_ADMIN = "root";
   protected String lsUri;
   protected String lsThumbprint;
   protected SimpleContext ctx;
   protected CommandLine cmdLine;
   protected String vcUuid;
   protected ManagedObjectReference vmId;
   protected VrConfig vrConfig;
   protected VcConnection vc;
   protected LookupSvcConnection ls;
   protected SsoAdminConnection ssoAdmin;
   protected PrivateKey privateKey;
   protected SamlToken token;
   /**
    * Set from --islocal; when true, commands run through ApplianceCommandExecutor and no --address
    * or --password is needed.
    */
   protected boolean isCommandLocal = false;

   @Override
   public Options getOptions() {
      // Subclasses call super.getOptions() and add their own options; each call builds a fresh
      // Options, so additions never leak into another command's set.
      final Options options = new Options();

      Option option = new Option(null, "lsurl", true, "LookupService URL, e.g. https://psc-addr/lookupservice/sdk");
      option.setRequired(true); options.addOption(option);

      option = new Option(null, "lsthumbprint", true, "LookupService SHA-1 thumbprint");
      option.setRequired(true); options.addOption(option);

      option = new Option(null, "ssoadmin", true, "LookupService administrative user, e.g. Administrator@vsphere.local");
      option.setRequired(true); options.addOption(option);

      option = new Option(null, "ssopassword", true, "LookupService administrative user password");
      option.setRequired(true); options.addOption(option);

      option = new Option(null, "address", true, "VR Appliance address, e.g. vr.mydomain.com or 192.168.1.8");
      option.setRequired(false); options.addOption(option);

      option = new Option(null, "password", true, "VR Appliance root password");
      option.setRequired(false); options.addOption(option);

      options.addOption(null, "vcuuid", true, "vCenter Server UUID to register VR with. If omitted, this tool will automatically scan all vCenter Server inventories to determine the one that contains the VR Appliance VM.");
      options.addOption(null, "vmid", true, "VirtualMachine ManagedObjectID of the VR Appliance in the VC inventory. Only needed when the appliance is deployed in one vCenter Server, but is registered as an extension to another vCenter Server.");
      options.addOption(null, "vcAddress", true, "VC address, e.g. vr.mydomain.com or 192.168.1.8 ");
      options.addOption(null, "islocal", false, "Set this option to determine local or remote command execution");
      options.addOption(null, "norestart", false, "Once VR reconfiguration completes, do not reboot any services in the appliance");
      options.addOption(null, "nowait", false, "Once VR reconfiguration completes, return immediately, instead of waiting for the VRMS service to come back up");

      return options;
   }


   /**
    * Returns null when any input is null or when no registered vCenter matches. Otherwise it
    * returns the id of the first vCenter from the Lookup Service whose URI host resolves to the
    * same IP as vcAddress.
    */
   protected String determineVcUuid(final String vcAddress, final String lsAddress, final String thumbprint) {
      if (vcAddress == null || thumbprint == null || lsAddress == null) {
         return null;
      }

      try {
         final JvslLookupService ls = JvslLookupServiceFactory.getLookupService(lsAddress, thumbprint);
         final List<PlatformService> allVcs = ls.findAllVcs();
         // Both sides are compared as resolved IP addresses, so a host name given here matches a
         // vCenter registered under its IP, and the reverse.
         final String vcIp = InetAddress.getByName(vcAddress).getHostAddress();

         for (PlatformService vc : allVcs) {
            if (InetAddress.getByName(vc.getUri().getHost()).getHostAddress().equals(vcIp)) {
               return vc.getId();
            }
         }

         return null;
      }
      catch (Exception e) {
         // Any failure, such as a host name that does not resolve or a Lookup Service error,
         // surfaces as a RuntimeException wrapping the cause.
         throw new RuntimeException(e);
      }
   }

   protected ManagedObjectReference findHmsVm(final VcConnection vc) {
      // An explicit --vmid takes precedence over searching the inventory by --address.
      if (cmdLine.hasOption("vmid")) {
         return new MoRef(VirtualMachine.class, cmdLine.getOptionValue("vmid"));
      }
      return VixRemoteExecutor.findHmsVm(cmdLine.getOptionValue("address"), vc.getClient());
   }

   @Override
   public void run(final CommandLine cmdLine) throws Exception {
      lsUri = cmdLine.getOptionValue("lsurl");
      lsThumbprint = cmdLine.getOptionValue("lsthumbprint");
      isCommandLocal = cmdLine.hasOption("islocal");
      // Without --islocal, a remote target address is mandatory.
      if (!isCommandLocal && !cmdLine.hasOption("address")) {
         throw new RuntimeException("Either -a(--address) or -l(isLocal) has to be given on the command line");
      }

      // Everything below, including the subclass's run(), happens inside this context, which is
      // closed when this method exits.
      try (SimpleContext ctx =
            new SimpleContext(new String[] { "com.vmware.vim.binding.vim", "com.vmware.vim.binding.lookup",
            "com.vmware.vim.binding.sso" })) {

         this.ctx = ctx;

         this.cmdLine = cmdLine;

         // --vcuuid always wins. --vcAddress alone triggers a Lookup Service search, which fails
         // if no vCenter resolves to that address.
         if (cmdLine.hasOption("vcAddress")) {

            if (cmdLine.hasOption("vcuuid")) {
               vcUuid = cmdLine.getOptionValue("vcuuid");
            }
            else {
               vcUuid = determineVcUuid(cmdLine.getOptionValue("vcAddress"), lsUri, cmdLine.getOptionValue("lsthumbprint"));
               if (vcUuid == null) {
                  throw new RuntimeException("No registered vCenter Server matches address " + cmdLine.getOptionValue("vcAddress"));
               }
            }

         }
         else if (cmdLine.hasOption("vcuuid")) {
            vcUuid = cmdLine.getOptionValue("vcuuid");
         }
         else {
            throw new RuntimeException("Either -e(--vcAddress) or -v(--vcuuid) need to be given on the command line");
         }

         final URI lsUri = new URI(this.lsUri);

         final VlsiSettings lsSettings = ctx.makeSettings(
               lsUri,
               new SingleThumbprintVerifier(lsThumbprint),
               version2.class);

         //
         // Obtain the SSO endpoints from the Lookup Service
         //
         final SsoInfo ssoInfo = new SsoInfo(lsSettings);

         ServiceEndpoint vcEndpoint;
         // This first Lookup Service connection is closed right after the vCenter endpoint is
         // read; a second one is opened later for the subclass.
         try (
               final LookupSvcConnection lsconn =
               (LookupSvcConnection) ssoInfo.getLsFactory().acquire(lsSettings);
         ) {
            vcEndpoint =
                  lsconn.fromInfo(lsconn.getServiceRegistration().get(vcUuid),
                        "vmomi", "com.vmware.vim");
         }

         final StsService sts = new StsService(ssoInfo.getStsEndpoint(), ssoInfo.getStsCerts());

         // privateKey stays null, so subclasses such as ExpressSetup pass null onward.
         privateKey = null;
         try {
            token = sts.acquireBearer(
                  cmdLine.getOptionValue("ssoadmin"),
                  cmdLine.getOptionValue("ssopassword"));
         }
         catch (Exception e) {
            // Only an authentication failure becomes a VrConfigException, with a message id that
            // App.handleError localizes; any other STS failure propagates unchanged.
            if (e.getCause() instanceof AuthenticationFailedException) {
               throw new VrConfigException("Invalid SSO credentials", e.getCause(), "com.vmware.vr.config.invalid_credentials", null);
            }
            else {
               throw e;
            }
         }

         // The same bearer token authenticates both this vCenter connection and the SSO admin
         // connection below.
         final VlsiSettings vcSettings =
               ctx.makeSettings(vcEndpoint, version8.class)
               .setAuthenticator(new SsoVcAuth(null, token, "en"));

         //
         // Authentication against sso-adminserver service
         //
         final VlsiSettings adminSettings =
               ssoInfo.getSsoSettings()
               .setAuthenticator(new SsoAdminServiceAuthenticator(null, token));

         try (
               final VcConnection vc =
               (VcConnection) new VcFactory().acquire(vcSettings);
         ) {
            // findHmsVm reads cmdLine, which is why it was stored before this point.
            vmId = findHmsVm(vc);

            NamePasswordAuthentication auth = null;

            // Guest credentials are built only for remote execution; the user name comes from a
            // "user" option, falling back to root.
            if (!isCommandLocal) {
               auth = new NamePasswordAuthentication(false,
                     cmdLine.getOptionValue("user", "root"),
                     cmdLine.getOptionValue("password"));
            }

            // Local runs execute on the appliance itself; remote runs go through the VM found
            // above, using the guest credentials and the vCenter client.
            final RemoteCommandExecutor rce = isCommandLocal ?
                  new ApplianceCommandExecutor() :
                     new VixRemoteExecutor(vmId, auth, vc.getClient(), VixRemoteExecutor.DEFAULT_TIMEOUT);

                  vrConfig = new VrConfig(rce);

                  this.vc = vc;

                  // The vCenter, Lookup Service and SSO admin connections close in reverse order
                  // once run() returns or throws. The fields still point at them afterwards, so
                  // they must not be used outside run().
                  try (LookupSvcConnection lsconn =
                        (LookupSvcConnection) ssoInfo.getLsFactory().acquire(lsSettings)) {
                     ls = lsconn;

                     try (SsoAdminConnection ssoAdmin =
                           (SsoAdminConnection) ssoInfo.getSsoFactory().acquire(adminSettings)) {
                        this.ssoAdmin = ssoAdmin;

                        run();
                     }
                  }
         }
      }
   }

   /**
    * Subclass work; it is called only from run(CommandLine), after every field above has been set.
    */
   protected abstract void run() throws Exception;
}
