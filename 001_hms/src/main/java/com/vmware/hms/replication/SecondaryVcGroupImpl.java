/*
 * Exposes the vCenter-destination secondary group through the SecondaryVcGroup interface, adding
 * no behaviour of its own. Both constructors simply forward to the shared base class, which does
 * all spec handling, path conversion and server setup.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SecondaryVcGroup;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;

import java.util.UUID;

public class SecondaryVcGroupImpl extends SecondaryToVcGroupBaseImpl implements SecondaryVcGroup
{
   /**
    * Create a Secondary VC replication group impl in the HBR db. Access to HBR view
    * object is guaranteed.
    *
    */
   protected SecondaryVcGroupImpl(UUID sourceSiteUuid,
                               Group.VcReplicationSpec groupConfigSpec,
                               Group.IdSpec[] idSpec,
                               Long initialGroupVersion,
                               long primaryGroupVersion)
   throws HmsServerNotRegistered,
   AlreadyReplicatedVmFault
   {
      // The creation path can throw HmsServerNotRegistered or AlreadyReplicatedVmFault from the
      // base constructor.
      super(sourceSiteUuid,
            groupConfigSpec,
            idSpec,
            initialGroupVersion,
            primaryGroupVersion);
   }

   /**
    * Create {@link SecondaryVcGroupImpl} instance from a
    * {@link com.vmware.hms.db.entities.SecondaryGroupEntity} represents a persisted
    * entity in the HMS database. No access to HBR SDK view is required.
    *
    */
   protected SecondaryVcGroupImpl(String id, UUID sourceSiteUuid)
   {
      // The reload path rebuilds the group from its persisted id and needs no HBR view.
      super(id, sourceSiteUuid);
   }

}
