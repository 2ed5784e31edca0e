/*
 * Plugin-visible datastore on a remote site, found by the finder through getId(); its moRef, name,
 * path, type, VC host, inventory and deployment all go unchanged to VCScriptingObject.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = RemoteDatastore.TYPE, image = "images/Datastore-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents Remote Datastore")
public class RemoteDatastore extends VCScriptingObject {

   public static final String TYPE = "RemoteDatastore";

   public RemoteDatastore(String moRef, String name, String path, String moType, String vcHost, Inventory inventory, IDeployment deployment) {
      super(moRef, name, path, moType, vcHost, inventory, deployment);
   }

}
