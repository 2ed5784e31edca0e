/*
 * Connects to a vCenter Server by host, port and thumbprint, rejects versions older than 5.5.0 and
 * otherwise prints the server's About information as JSON on stdout. The VMODL context is set up
 * before connecting, and the check runs inside the connection callback, where content is
 * available.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.apps.util.run.SafeAnonymousVcRunnable;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vim.vmomi.core.types.VmodlContext;

public class CheckVersion extends App {

    protected static final String[] REQUIRED_ARGS = new String[] { "host", "port", "thumbprint" };

    // Minimum supported vCenter Server version
    public static final ProductVersion MIN_VC_SUPPORTED_VERSION = new ProductVersion("5.5.0");

    /**
     * If the server reports 5.1.0, compareTo against 5.5.0 is negative and the server counts as
     * old; 5.5.0 itself compares equal and passes.
     */
    public boolean isVcOld(VcRunnable vc) {
        String vcVersion = vc.getContent().getAbout().getVersion();
        ProductVersion vcVer = new ProductVersion(vcVersion);
        return vcVer.compareTo(MIN_VC_SUPPORTED_VERSION) < 0;
    }

    @Override
    public void run(String[] args) {
        final ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);

        VmodlContext.initContext(new String[] { VIM_VMODLPKG });

        String host = (String) argParser.getArgs().get("host");
        // A non-numeric port fails here with NumberFormatException before any connection is
        // attempted.
        int port = Integer.parseInt((String) argParser.getArgs().get("port"));
        String thumb = (String) argParser.getArgs().get("thumbprint");
        VcRunnable.withVc(new SafeAnonymousVcRunnable(host, port, thumb) {
            @Override
            protected Class<?> getVersion() {
                return version7.class;
            }

            @Override
            public void run() throws Exception {
                // An old version throws before the JSON is written, so this method prints nothing
                // to stdout for unsupported servers.
                if (isVcOld(this)) {
                    String vcVersion = content.getAbout().getVersion();
                    throw new RuntimeException("Unsupported vCenter Server version: " + vcVersion
                            + ", the required minimum version is: " + MIN_VC_SUPPORTED_VERSION);
                }

                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(System.out, content.getAbout());
            }
        });
    }

    public static void main(final String[] args) {
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                new CheckVersion().run(args);
            }
        });
    }

}
