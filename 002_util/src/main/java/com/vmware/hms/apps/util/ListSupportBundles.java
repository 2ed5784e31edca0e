/*
 * Lists the support bundles known to the server and prints them as a JSON array on stdout. doWork
 * obtains a VC login and opens an HmsRunnable, which asks the diagnostics manager for its bundles.
 * Each bundle becomes a map through SupportBundleData, and the list is serialised with dates in
 * SupportBundleData.DATETIME_FORMAT.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.vmware.hms.apps.util.run.HmsRunnable;
import com.vmware.hms.apps.util.util.ServiceAccountAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.DiagnosticsManager.HmsSupportBundleInfo;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List support bundles on the server.
 */
public class ListSupportBundles extends ServiceAccountAction {

    @Override
    protected String[] getRequiredArgs() {
        // Only host and port are demanded from the ServiceAccountAction argument handling.
        return new String[]{"host", "port"};
    }


    @Override
    protected void doWork( ArgParser argParser ) throws Exception {
        // The login is built before the HMS session is opened and is handed to HmsRunnable
        // together with all the parsed arguments.
        VcLogin vcLogin = getVcLogin( argParser );

        HmsRunnable.withHms( new HmsRunnable( argParser.getArgs(), vcLogin ) {
            @Override
            public void run() throws Exception {
                // The diagnostics manager is addressed by the fixed managed-object id
                // "diagnostics-manager".
                DiagnosticsManager diagnosticsManager = client.createStub(
                    DiagnosticsManager.class,
                    new MoRef( DiagnosticsManager.class, "diagnostics-manager" ) );


                // Enumerate support bundles
                Future<HmsSupportBundleInfo[]> fSupportBundles = new BlockingFuture<HmsSupportBundleInfo[]>();
                diagnosticsManager.listSupportBundles( fSupportBundles );
                HmsSupportBundleInfo[] supportBundles = fSupportBundles.get();
                // A null result is treated as no bundles, so the loop below is skipped and the
                // output is "[]".
                if(supportBundles == null) {
                    supportBundles = new HmsSupportBundleInfo[0];
                }

                // Extract data from support bundle objects.
                List<Map<String, Object>> supportBundlesData = new ArrayList<Map<String, Object>>(supportBundles.length);
                // The output array keeps the order in which the server returned the bundles.
                for(HmsSupportBundleInfo supportBundle : supportBundles) {
                    supportBundlesData.add(SupportBundleData.extractSupportBundleData(supportBundle));
                }

                // Set the DateFormat used for date values in the JSON output.
                ObjectMapper jsonMapper = new ObjectMapper();
                // with(DateFormat) returns a new config object, so setConfig below is needed for
                // the date format to take effect.
                SerializationConfig serializationConfig = jsonMapper.getSerializationConfig().with(new SimpleDateFormat(SupportBundleData.DATETIME_FORMAT));
                jsonMapper.setConfig(serializationConfig);

                // writeValueAsString builds the full JSON text before printing, which leaves
                // System.out open.
                System.out.println(jsonMapper.writeValueAsString(supportBundlesData));
            }
        } );
    }


    public static void main( final String[] args ) {
        ExceptionHandlerRunnable.withExceptionHandler( new ExceptionHandlerRunnable () {
            public void run() throws Exception {
                new ListSupportBundles().run( args );
            }
        } );
    }
}
