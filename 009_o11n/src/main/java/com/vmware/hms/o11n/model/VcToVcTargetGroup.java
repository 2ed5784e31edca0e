/*
 * Models the incoming side of a vCenter-to-vCenter replication group. Like the source group it
 * takes id, name, moRef, inventory and deployment from its arguments, but it keeps no remote site
 * and no provider; it only exposes a SecondaryVcGroup stub.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.hms.SecondaryVcGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@VsoFinder(name = VcToVcTargetGroup.TYPE, image = "images/IncomingReplication-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents VSphere Replication Group object")
public class VcToVcTargetGroup extends VcSideGroup<SecondaryVcGroup> {
  public static final String TYPE = "VcToVcTargetGroup";

  public VcToVcTargetGroup(String id, String name, long rpo, ManagedObjectReference groupMoRef, VcRemoteSite remoteSite) {
    setId(id);
    setName(name);
    setMoRef(groupMoRef);
    setInventory(remoteSite.getInventory());
    setDeployment(remoteSite.getDeployment());

    this.rpo = rpo;
  }

  @Override
  public SecondaryVcGroup getGroupStub() {
    return getLocalHmsServer().createStub(SecondaryVcGroup.class, getMoRef());
  }
}
