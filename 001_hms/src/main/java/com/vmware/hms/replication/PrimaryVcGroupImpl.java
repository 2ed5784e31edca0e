/*
 * Adapts the generic primary-group base class to the VC-to-VC replication spec. Reconfiguration is
 * handed to a ReconfigureVcReplicationGroupWorkflow keyed by this group's managed object value.
 * Every remote query goes through the view returned by getRemoteHmsView. The secondary group is
 * reached by converting this group's own reference with GroupMoRef.toRemoteRef, and its VMs and
 * HBR server info are then read through stubs created on that view.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryVcGroup;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * An implementation for a replication group, as described in
 * {@link PrimaryVcGroup} for the HMS "VC to VC replication" use case.
 */
@Configurable
public class PrimaryVcGroupImpl extends PrimaryGroupImpl<Group.VcReplicationSpec> implements PrimaryVcGroup {
   /**
    * Constructor
    *
    * @param moValueOfThisGroup the _mo_ value for this replication group.
    */
   public PrimaryVcGroupImpl(String moValueOfThisGroup, UUID destinationSiteUuid) {
      super(moValueOfThisGroup, destinationSiteUuid);
   }

   /**
    * Rebuilds the group from its persisted entity; any failure in the base constructor propagates
    * to the caller as a checked exception.
    */
   public PrimaryVcGroupImpl(PrimaryGroupEntity primaryGroupEntity) throws Exception {
      super(primaryGroupEntity);
   }

   @Override
   protected TaskRunnable createReconfigureTask(final Group.VcReplicationSpec spec,
         Future<ManagedObjectReference> fTask, ReconfigureSettings reconfigureSettings) {
      // The workflow gets only the group's mo value string, the spec and the settings, so it works
      // on the group by id rather than holding this object.
      return new ReconfigureVcReplicationGroupWorkflow(_getRef().getValue(), spec, reconfigureSettings);
   }

   @Override
   public void checkRemoteSiteConnectivity() throws Exception {
      // Connectivity is tested only by obtaining the remote HMS view; any exception thrown while
      // getting it propagates to the caller.
      getRemoteHmsView(false);
   }

   @Override
   public Group.VersionedStatus pauseSecondaryGroupRpoViolationReporting() throws Exception {
      // The pause goes to the user-level remote group, and its versioned status is returned
      // unchanged; resume below follows the same path.
      return getUserRemoteGroup().pauseRpoViolationReporting();
   }

   @Override
   public Group.VersionedStatus resumeSecondaryGroupRpoViolationReporting() throws Exception {
      return getUserRemoteGroup().resumeRpoViolationReporting();
   }

   @Override
   @SuppressWarnings("unchecked")
   protected HbrServer.ExtendedInfo getRemoteHbrInfo() throws InterruptedException, ExecutionException, HmsServerNotRegistered {
      // The secondary group reference comes straight from this group's own reference, with no
      // lookup on the remote site.
      ManagedObjectReference secondaryGroupRef = GroupMoRef.toRemoteRef(_getRef());
      return ConfigHelper.getHbrServerInfo(secondaryGroupRef, getRemoteHmsView(true));
   }

   @Override
   @SuppressWarnings("unchecked")
   protected List<VirtualMachine.VcReplicationVmInfo> getRemoteVmInfos() throws HmsServerNotRegistered, NumberFormatException,
         InterruptedException, ExecutionException {
      ManagedObjectReference secondaryGroupRef = GroupMoRef.toRemoteRef(_getRef());
      // The view is fetched again for each VM stub, and one getInfo call is made per VM, so N VMs
      // cost one getVms call plus N info calls.
      Group secondaryGroup = getRemoteHmsView(true).createStub(Group.class, secondaryGroupRef);
      ManagedObjectReference[] remoteVms = secondaryGroup.getVms();

      // Sized to the remote VM count; an empty array from getVms yields an empty list.
      List<VirtualMachine.VcReplicationVmInfo> remoteVmInfos = new ArrayList<>(remoteVms.length);
      for (ManagedObjectReference vmRef : remoteVms) {
         VirtualMachine vm = getRemoteHmsView(true).createStub(VirtualMachine.class, vmRef);
         // The cast requires the remote side to return VC replication info; any other subtype
         // throws ClassCastException.
         VirtualMachine.VcReplicationVmInfo vmInfo = (VirtualMachine.VcReplicationVmInfo) vm.getInfo();
         remoteVmInfos.add(vmInfo);
      }
      return remoteVmInfos;
   }

   @Override
   protected void verifyRemoteSupportsHwVersion(String virtualHardwareVersion) throws Exception {
      // No remote hardware version check is needed.
   }
}
