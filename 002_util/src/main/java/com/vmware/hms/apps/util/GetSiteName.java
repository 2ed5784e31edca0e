/*
 * Prints one site name for the vCenter, taking the first usable value from its advanced settings
 * and falling back to a virtual machine's name. Inside an SdkTunnelVcRunnable it reads all
 * settings from the OptionManager once. It then tries VirtualCenter.InstanceName (unless it is a
 * localhost name), VirtualCenter.FQDN, VirtualCenter.ManagedIP and finally the name of the VM
 * given by vmid, stopping at the first hit.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.run.SdkTunnelVcRunnable;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * Get site name for the vCenter.
 */
public class GetSiteName extends App {

    /*--------------------------------------------------------
    - Constants
    --------------------------------------------------------*/

    protected static final String []REQUIRED_ARGS = {
       "vmid"
    };

    /*--------------------------------------------------------
    - Module Private Helpers
    --------------------------------------------------------*/

    /**
     * Get setting given name
     */
    protected String getSetting( String name, OptionValue[] settings ) {
        // A linear scan returns the first setting whose key matches exactly, and null means the
        // key is absent. The value is cast to String, so a non-String value would throw
        // ClassCastException.
        for ( OptionValue setting : settings ) {
            if ( name.equals( setting.getKey() ) ) {
                return ( String ) setting.getValue();
            }
        }
        return null;
    }


    /*--------------------------------------------------------
    - Public
    --------------------------------------------------------*/

    @Override
    public void run( final String[] args ) {

        // vmid is required here, up front, even though it is read only in the last fallback.
        final ArgParser argParser = new ArgParser( args, REQUIRED_ARGS );

        // Initialize type registry
        VmodlContext.initContext( new String[]{
            "com.vmware.vim.binding.vim",
        } );

        // localhost/localhost.localdomain is fairly useless
        VcRunnable.withVc( new SdkTunnelVcRunnable( new ArgParser( args ).getArgs() ) {
            public void run() throws Exception {

                // client and content come from the VcRunnable base class; the stub targets the
                // settings object named in the service content.
                OptionManager optMgr = client.createStub(
                    OptionManager.class, content.getSetting() );
                Future<OptionValue[]> settingF =
                    new BlockingFuture<OptionValue[]>();

                optMgr.getSetting( settingF );

                // get blocks until the getSetting call completes and returns the whole array,
                // which every lookup below scans.
                OptionValue[] settings = settingF.get();

                // Try looking for VC instance name
                String val = GetSiteName.this.getSetting( "VirtualCenter.InstanceName", settings );
                if ( val != null ) {
                    // "localhost" and "localhost.localdomain" do not identify a site, so such an
                    // instance name falls through to the FQDN check.
                    if ( ! ( "localhost".equals( val ) || "localhost.localdomain".equals( val ) ) ) {
                        System.out.println( val );
                        return;
                    }
                }

                // Try VC FQDN
                val = GetSiteName.this.getSetting( "VirtualCenter.FQDN", settings );
                // Unlike the instance-name check, this check also skips empty or whitespace-only
                // values; for example, "  " moves on to ManagedIP.
                if ( val != null && ! "".equals( val.trim() ) ) {
                    System.out.println( val );
                    return;
                }

                // Try VC Managed IP
                val = GetSiteName.this.getSetting( "VirtualCenter.ManagedIP", settings );
                if ( val != null && ! "".equals( val.trim() ) ) {
                    System.out.println( val );
                    return;
                }

                // Try VM name
                ManagedObjectReference moVm = new MoRef( VirtualMachine.class, argParser.getArg( "vmid" ) );
                // As the last resort, the vmid argument becomes a VirtualMachine reference, and
                // its name is printed whatever it is.
                VirtualMachine vm = client.createStub(
                    VirtualMachine.class, moVm );
                Future<String> nameFuture = new BlockingFuture<String>();

                vm.getName( nameFuture );

                System.out.println( nameFuture.get() );
            }
        } );
    }


    public static void main( final String[] args ) {
        ExceptionHandlerRunnable.withExceptionHandler( new ExceptionHandlerRunnable () {
            public void run() throws Exception {
                new GetSiteName().run( args );
            }
        } );
    }
}
