/*
 * Builds VcToVcTargetGroup objects for the groups replicating incoming from one remote site, read
 * through the local HMS server's replica manager, following the VcSourceGroupBuilder flow.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.model.VcToVcTargetGroup;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryVcGroup;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VcToVcTargetGroupBuilder extends VcSourceGroupBuilder<VcToVcTargetGroup> {

   private VcRemoteSite remoteSite;
   private IHmsServer localHmsServer;

   public VcToVcTargetGroupBuilder(VcRemoteSite remoteSite) {
      this.remoteSite = remoteSite;
      localHmsServer = remoteSite.getDeployment().getLocalHmsServer();
   }

   @Override
   public VcToVcTargetGroup build(ManagedObjectReference groupMoRef) {
      // Built the same way as a source group: a PrimaryVcGroup stub from the moref value supplies
      // name and RPO, and the result is added under VcToVcTargetGroup in the remote site's
      // inventory.
      PrimaryVcGroup group = localHmsServer.createStub(PrimaryVcGroup.class, groupMoRef.getValue());
      Group.Settings settings = group.getInfo().getSettings();
      VcToVcTargetGroup result =
         new VcToVcTargetGroup(groupMoRef.getValue(), settings.getName(), settings.getRpo(),
            group._getRef(), remoteSite);
      remoteSite.getInventory().addToInventory("VcToVcTargetGroup", result);
      return result;
   }

   @Override
   protected ManagedObjectReference[] retrieveGroups() {
      try {
         // Offset 0 with Integer.MAX_VALUE requests every incoming group in a single page. An
         // HmsMethodFault becomes a runtime exception that names the peer.
         return localHmsServer.getReplicaManager().getIncomingReplicationPage(
            remoteSite.getMoRef(), 0, Integer.MAX_VALUE, null, null).getGroups();
      } catch (HmsMethodFault e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Retrieving goups for peer %s failed", remoteSite.getName());
      }
   }
}
