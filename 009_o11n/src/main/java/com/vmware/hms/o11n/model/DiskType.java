/*
 * Plugin-visible disk type value that the finder looks up through getId(); the constructor fills
 * the name, id, inventory and deployment through the setters inherited from ScriptingObjectExt,
 * and the object displays as its name.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = DiskType.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = DiskType.TYPE)
public class DiskType extends ScriptingObjectExt {

    public static final String TYPE = "DiskType";

    /**
     * Creates the disk type.
     *
     * @param name the disk type name
     * @param id the disk type's id
     * @param inventory the Inventory
     * @param deployment the IDeployment
     */
    public DiskType(String name, String id, Inventory inventory, IDeployment deployment) {
        setName(name);
        setId(id);
        setInventory(inventory);
        setDeployment(deployment);
    }

    @Override
    public String toString() {
        // Returns the name given to the constructor, so a null name gives null here rather than
        // text.
        return getName();
    }
}
