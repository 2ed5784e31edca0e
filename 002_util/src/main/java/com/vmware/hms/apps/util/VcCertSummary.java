/*
 * Adapts CertAction to a vCenter endpoint by supplying the VC VMODL version from VmodlVersions,
 * the vim binding package and a ping that fetches the ServiceInstance content. LookupServiceCheck
 * subclasses this class and replaces ping to capture the instance uuid.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.CertAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.client.Client;

/**
 * Retrieves the server certificate from the vCenter service endpoint and computes summary information.
 */
public class VcCertSummary extends CertAction {

    /*--------------------------------------------------------
    - Constants
    --------------------------------------------------------*/

    protected static final String VC_VMODLPKG =
        "com.vmware.vim.binding.vim";


    /*--------------------------------------------------------
    - Module Private Helpers
    --------------------------------------------------------*/

    @Override
    protected Class<?> getVmodlVersion() {
        return VmodlVersions.getVcVmodlVersion();
    }

    @Override
    protected String getVmodlPkg() {
        return VC_VMODLPKG;
    }

    @Override
    protected void ping(Client client) {
        // The stub is addressed by the fixed managed-object id "ServiceInstance".
        ServiceInstance vcSi = (ServiceInstance) client.createStub(
            ServiceInstance.class, "ServiceInstance");
        // The content is fetched only to exercise the connection, and the result is ignored.
        vcSi.getContent();
    }


    /*--------------------------------------------------------
    - Public
    --------------------------------------------------------*/

    public static void main( final String[] args ) {
        // Entry point, wrapped in the shared exception handler like the other tools.
        ExceptionHandlerRunnable.withExceptionHandler( new ExceptionHandlerRunnable () {
            public void run() throws Exception {
                new VcCertSummary().run( args );
            }
        } );
    }
}
