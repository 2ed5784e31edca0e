/*
 * Converts support bundle info objects into plain maps for JSON output. extractSupportBundleData
 * copies the top-level fields. It then nests one map per HBR bundle, built through
 * extractHbrSupportBundlesData and extractHbrSupportBundleData.
 */
package com.vmware.hms.apps.util;

import com.vmware.vim.binding.hms.DiagnosticsManager.HbrSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.HmsSupportBundleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportBundleData {

    /**
     * This SimpleDateFormat pattern is used by ListSupportBundles for date values; Z appends a
     * numeric zone offset such as +0000.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Converts SupportBundleInfo object into a dictionary.
     *
     * @param supportBundle the support bundle info.
     * @return supportBundleData dictionary with support bundle data.
     */
    public static Map<String, Object> extractSupportBundleData( HmsSupportBundleInfo supportBundle ) {
        final Map<String, Object> result = new HashMap<String, Object>();

        result.put( "key", supportBundle.getKey() );
        result.put( "timeCreated", supportBundle.getTimeCreated() );
        result.put( "size", supportBundle.getSize() );
        result.put( "md5", supportBundle.getMd5() );
        // hbrBundles is always a list, empty when there are none, so consumers never see null for
        // this key.
        result.put( "hbrBundles", extractHbrSupportBundlesData( supportBundle.getHbrBundles() ) );

        return result;
    }

    /**
     * Converts support bundle data into a list of dictionaries with support bundle data.
     * @param hbrBundles hbr support bundles.
     *
     * @return list of dictionaries with support bundle data.
     */
    private static List<Map<String, Object>> extractHbrSupportBundlesData( HbrSupportBundleInfo[] hbrBundles ) {
        // Null input and empty input both map to the shared immutable empty list.
        if ( hbrBundles == null || hbrBundles.length == 0 ) {
            return Collections.emptyList();
        } else {
            final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(hbrBundles.length);
            for (HbrSupportBundleInfo hbrBundle : hbrBundles) {
                result.add(extractHbrSupportBundleData(hbrBundle));
            }

            return result;
        }
    }

    /**
     * Converts support bundle data into a dictionary with support bundle data.
     *
     * @param hbrSupportBundle hbr support bundle.
     * @return dictionary with support bundle data.
     */
    private static Map<String, Object> extractHbrSupportBundleData(HbrSupportBundleInfo hbrSupportBundle) {
        // The map stays empty when neither info nor error is set, and it holds both groups of keys
        // when both are set.
        final Map<String, Object> result = new HashMap<String, Object>();

        if ( hbrSupportBundle.getInfo() != null ) {

            result.put( "key", hbrSupportBundle.getInfo().getKey() );
            result.put( "timeCreated", hbrSupportBundle.getInfo().getTimeCreated() );
            // Here size is stored as a decimal string, while the top-level "size" is put in
            // unconverted.
            result.put( "size", Long.toString( hbrSupportBundle.getInfo().getSize() ) );
            result.put( "md5",  hbrSupportBundle.getInfo().getMd5() );
        }

        if ( hbrSupportBundle.getError() != null ) {
            // The error object is reduced to its toString text.
            result.put( "error", hbrSupportBundle.getError().toString() );
        }

        return result;
    }


}
