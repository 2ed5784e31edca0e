/*
 * Wraps a datastore UUID and a path on that datastore into a HostFilePathLocation, returned as the
 * general Location type.
 */
package com.vmware.hms.util;

import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.Location;

public class LocationHelper {

    public static Location createHostLocation(
          String configFileDatastoreUUID,
          String hostPathname) {

       HostFilePathLocation location = new HostFilePathLocation();
       location.setHostDatastoreUUID(configFileDatastoreUUID);
       location.setHostPathname(hostPathname);
       return location;
  }
}
