/*
 * Runs the group recovery job steps for the shape this class handles. Validation first marks the
 * group's recovery (or test recovery) as started under the spec's operation id and then checks the
 * first VM's target. When the spec asks for sync, preparation reads the group's next instance
 * sequence number and requests an offline sync with the two injected timeouts. Image creation
 * builds a failover image (a test bubble image for a test recovery), and VMs are created by
 * registering their VMX file. Power-on follows the spec's flag.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.event.RequestInternalSyncEvent;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.fault.recovery.RegisterVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class VcGroupRecoverJob extends RecoverJob {

   /**
    * Both timeouts are injected by bean name. They are used only on the sync path of
    * prepareRecovery and are echoed in getTaskInfo.
    */
   @Resource(name = "recoveryOfflineSyncUpdateTimeout")
   private Long offlineSyncUpdateTimeout;

   @Resource(name = "recoveryEventPollTimeout")
   private Long eventPollTimeout;

   public VcGroupRecoverJob(String groupMoId) {
      super(groupMoId);
   }

   public VcGroupRecoverJob(RecoverSpec spec) {
      super(spec);
   }

   @Override
   protected void validate(SecondaryGroupImpl<?, ?> group) throws Exception {
      super.validate(group);

      // Only the first VM's target is checked. get(0) throws if the recovery info has no VMs.
      RecoveryInfo recoveryResult = spec.useTestImage() ? group.updateStartTestRecovery(spec.getOperationId())
            : group.updateStartRealRecovery(spec.getOperationId());
      recoveryVmTargetValidation(recoveryResult.getVms().get(0));
   }

   @Override
   protected boolean prepareRecovery(SecondaryGroupImpl<?, ?> group)
         throws Exception {
      // Without sync this returns true at once and never touches the group's sequence numbers.
      if (!spec.isSync()) {
         return true;
      }
      // perform offline sync if need sync
      Future<Long> futureSeqNum = new SynchronousFuture<>();
      group.getNextInstanceSequenceNumber(futureSeqNum);
      Long seqNum = futureSeqNum.get();
      requestSync(seqNum, offlineSyncUpdateTimeout, eventPollTimeout,
            RequestInternalSyncEvent.SyncType.OFFLINE);
      // The sync path always returns false, unlike the true returned when no sync was asked for.
      return false;
   }

   @Override
   protected GroupImage createImage(ManagedObjectReference group,
         RecoveryInfo recoveryInfo, boolean snapshotPITImages) throws Exception {
      // A test recovery works on a test bubble image, which its cleanup reverts.
      GroupImage groupImage = spec.useTestImage() ? createTestBubbleImage(spec, snapshotPITImages)
            : createFailoverImage(spec, group, recoveryInfo, snapshotPITImages);
      log.debug(String.format("Image created for replication %s.",
            "'" + recoveryInfo.getGroupName() + "' (" + groupMoId + ")"));
      return groupImage;
   }

   @Override
   protected boolean shouldPowerOn() {
      // Boolean.TRUE.equals makes a null power-on flag count as false instead of throwing on
      // unboxing.
      return Boolean.TRUE.equals(spec.getPowerOn());
   }

   @Override
   protected ManagedObjectReference createRecoveredVm(
         SecondaryGroupImpl<?, ?> group, VmRecoveryInfo vmRecoveryInfo,
         String vmxFilePath) throws Exception, RegisterVmFault {
      return registerVm(group, vmRecoveryInfo, vmxFilePath);
   }

   /**
    * Left empty, so this job removes nothing here.
    */
   @Override
   protected void cleanLeftovers(SecondaryGroupImpl<?, ?> group)
         throws Exception {
   }

   @Override
   protected String getTaskInfo() {
      return new StringBuilder(super.getTaskInfo())
            .append("; offlineSyncUpdateTimeout: ")
            .append(offlineSyncUpdateTimeout).append("; eventPollTimeout: ")
            .append(eventPollTimeout).toString();
   }

}
