/*
 * Builds the phone-home resource that describes the local HMS server from values read off the data
 * provider. The build string is parsed to a number, and the version is cut to its first three
 * parts. Both then go into the resource together with the database type, vCenter identity and
 * network traffic isolation NIC data.
 */
package com.vmware.hms.phcollector.snapshot;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.HmsServerDbType;
import com.vmware.hms.phcollector.model.resources.HmsServerResource;

import java.util.Arrays;
import java.util.stream.Collectors;

public class HmsServerResourceFactory {
    /**
     * reads the local HMS server data from the data provider and creates a matching
     * resource which can be passed to phone-home.
     */
    public static HmsServerResource createHmsServerResource(HmsPhoneHomeDataProvider dataProvider) {
        String id = dataProvider.getHmsUuid();
        Long build = hmsBuildNumberToLong(dataProvider.getHmsBuildNumber());
        String version = fixHmsVersion(dataProvider.getHmsVersion());
        HmsServerDbType dbType = dataProvider.getHmsDbType();
        String vcUuid = dataProvider.getVcUuid();
        String vcVersion = dataProvider.getVcVersion();
        HmsPhoneHomeDataProvider.NetworkTrafficIsolationInfo info = dataProvider.getVrNetworkTrafficIsolationInfo();

        return new HmsServerResource(id, build, version, dbType, vcUuid, vcVersion, info.esxVirtualNics, info.esxVirtualNicsForLwd, info.esxVirtualNicsForNfc);
    }


    static Long hmsBuildNumberToLong(String build) {
        try {
            // Non-numeric text such as "12a", or null, makes parseLong throw.
            return Long.parseLong(build);
        }
        catch (NumberFormatException e) {
            // The exception is caught so that an unparsable build yields BUILD_UNKNOWN instead of
            // failing the whole resource.
            return HmsServerResource.BUILD_UNKNOWN;
        }
    }

    // Keeps only the first three dot-separated components of the version
    private static String fixHmsVersion(String version) {
        // For example, "8.3.1.2045" becomes "8.3.1", and a version with three or fewer parts is
        // returned unchanged.
        return Arrays.stream(version.split("\\."))
                .limit(3)
                .collect(Collectors.joining("."));
    }
}
