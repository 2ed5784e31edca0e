/*
 * Adapts CertAction to a Lookup Service endpoint by supplying the lookup VMODL version, the lookup
 * binding package and a ping that calls retrieveServiceContent. LookupServiceCheck reuses this
 * class to collect the Lookup Service certificate summary.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.CertAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

/**
 * Utility to query a Lookup Service endpoint for information about its server cert and
 * summary data
 */
public class LookupServiceCertSummary extends CertAction {


    /*--------------------------------------------------------
    - Module Private Helpers
    --------------------------------------------------------*/

    @Override
    protected Class<?> getVmodlVersion() {
        return version1.class;
    }

    @Override
    protected String getVmodlPkg() {
        return "com.vmware.vim.binding.lookup";
    }

    @Override
    protected void ping( Client client ) {
        // The stub targets the managed object whose id is the fixed string "ServiceInstance".
        ManagedObjectReference smRef = new MoRef( ServiceInstance.class, "ServiceInstance" );
        ServiceInstance sm = (ServiceInstance) client.createStub( ServiceInstance.class, smRef );
        // The returned content is discarded; only the round trip to the endpoint matters.
        sm.retrieveServiceContent();
    }

    /*--------------------------------------------------------
    - Public
    --------------------------------------------------------*/

    // Main
    public static void main( final String[] args ) {
        // Entry point, wrapped in the shared exception handler.
        ExceptionHandlerRunnable.withExceptionHandler( new ExceptionHandlerRunnable () {
            public void run() throws Exception {
                new LookupServiceCertSummary().run( args );
            }
        } );
    }
}
