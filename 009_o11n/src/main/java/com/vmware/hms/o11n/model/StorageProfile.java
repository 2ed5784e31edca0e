/*
 * A named, identified scripting object for a storage profile, with inventory and deployment set at
 * construction and its name used as its string form.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = StorageProfile.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = "StorageProfile")
public class StorageProfile extends ScriptingObjectExt {

    public static final String TYPE = "StorageProfile";

    public StorageProfile(String name, String id, Inventory inventory,
                                 IDeployment deployModel) {
        this.setName(name);
        this.setId(id);
        this.setInventory(inventory);
        this.setDeployment(deployModel);

    }

    /**
     * String contexts show only the name.
     */
    @Override
    public String toString() {
        return this.getName();
    }

}
