/*
 * Builds VcToVcSourceGroup objects for the groups the local HMS server replicates outgoing to one
 * remote site, following the VcSourceGroupBuilder flow.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.model.VcToVcSourceGroup;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryVcGroup;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VcToVcSourceGroupBuilder extends VcSourceGroupBuilder<VcToVcSourceGroup> {

   private VcRemoteSite remoteSite;
   private IHmsServer localHmsServer;

   public VcToVcSourceGroupBuilder(VcRemoteSite remoteSite) {
      this.remoteSite = remoteSite;
      localHmsServer = remoteSite.getDeployment().getLocalHmsServer();
   }

   @Override
   public VcToVcSourceGroup build(ManagedObjectReference groupMoRef) {
      // The stub is created from the moref value string and its settings supply name and RPO. The
      // result is registered in the remote site's inventory under VcToVcSourceGroup.
      PrimaryVcGroup group = localHmsServer.createStub(PrimaryVcGroup.class, groupMoRef.getValue());
      Group.Settings settings = group.getInfo().getSettings();
      VcToVcSourceGroup result =
         new VcToVcSourceGroup(groupMoRef.getValue(), settings.getName(), settings.getRpo(),
            group._getRef(), remoteSite);
      remoteSite.getInventory().addToInventory("VcToVcSourceGroup", result);
      return result;
   }

   @Override
   protected ManagedObjectReference[] retrieveGroups() {
      try {
         // Requests the page from offset 0 with Integer.MAX_VALUE as the count, so one request
         // covers every group. An HmsMethodFault is rethrown as a runtime exception that names the
         // peer.
         return localHmsServer.getReplicationManager().getOutgoingReplicationPage(
                        remoteSite.getMoRef(), 0, Integer.MAX_VALUE, null, null).getGroups();
      } catch (HmsMethodFault e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Retrieving goups for peer %s failed", remoteSite.getName());
      }
   }
}
