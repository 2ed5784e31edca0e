/* Stand-in for the replication server's generated API (hms): PrimaryGroup, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface PrimaryGroup extends Group {
   Group.IdSpec[] getIdSpecs();
   void reconfigure(Group.Spec spec, Future<ManagedObjectReference> fTask);
   void moveTo(ManagedObjectReference newHbrServer, Future<ManagedObjectReference> fMoveToTask);
   void remoteReconfigure(Group.Spec spec, Group.IdSpec[] rules, Future<ManagedObjectReference> f);
   void remoteMoveTo(ManagedObjectReference newHbrServer, String primaryTaskId, Future<ManagedObjectReference> fTask);
   void pauseRpoViolationReporting(Future<Group.VersionedStatus> f);
   void resumeRpoViolationReporting(Future<Group.VersionedStatus> f);
   void destroy(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask);
   void setVmName(String vmMoRef, String name) throws HmsMethodFault;
   void setVmHardwareVersion(String vmMoRef, String hardwareVersion) throws HmsMethodFault;
   void setVmCpuCount(String vmMoRef, int cpuCount) throws HmsMethodFault;
   void setVmCoresPerSocketCount(String vmMoRef, int coresPerSocketCount) throws HmsMethodFault;
   void setVmMemoryMb(String vmMoRef, int memoryMb) throws HmsMethodFault;
   void setVmNicMacs(String vmMoId, String[] nicMacs) throws HmsMethodFault;

   public static class PrimaryExtendedInfo extends Group.ExtendedInfo {
      public PrimaryExtendedInfo() {
      }

      public PrimaryExtendedInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, long currentRpoViolation, Boolean hasInstance, String status, ManagedObjectReference group, GroupInstance instance, VirtualMachineExtendedInfo[] vm, HbrServer.Info hbr, Exception lastGroupError, ReplicationIssue issue, ManagedObjectReference peer) {
         this.settings = settings;
         this.configurationState = configurationState;
         this.configurationError = configurationError;
         this.recoveryState = recoveryState;
         this.recoveryError = recoveryError;
         this.testRecoveryState = testRecoveryState;
         this.lastTestRecoveryError = lastTestRecoveryError;
         this.sourceSiteUuid = sourceSiteUuid;
         this.destinationSiteUuid = destinationSiteUuid;
         this.currentRpoViolation = currentRpoViolation;
         this.hasInstance = hasInstance;
         this.status = status;
         this.group = group;
         this.instance = instance;
         this.vm = vm;
         this.hbr = hbr;
         this.lastGroupError = lastGroupError;
         this.issue = issue;
         this.peer = peer;
      }


      public static class Page {
         public PrimaryGroup.PrimaryExtendedInfo[] info;
         public int requestedCount;
         public int startPosition;
         public int totalCount;

         public Page() {
         }

         public Page(int startPosition, int requestedCount, int totalCount, PrimaryGroup.PrimaryExtendedInfo[] info) {
            this.startPosition = startPosition;
            this.requestedCount = requestedCount;
            this.totalCount = totalCount;
            this.info = info;
         }

         public PrimaryGroup.PrimaryExtendedInfo[] getInfo() {
            return info;
         }
         public void setInfo(PrimaryGroup.PrimaryExtendedInfo[] info) {
            this.info = info;
         }
         public int getRequestedCount() {
            return requestedCount;
         }
         public void setRequestedCount(int requestedCount) {
            this.requestedCount = requestedCount;
         }
         public int getStartPosition() {
            return startPosition;
         }
         public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
         }
         public int getTotalCount() {
            return totalCount;
         }
         public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
         }
      }
   }

   public static class PrimaryInfo extends Group.Info {
      public PrimaryInfo() {
      }

      public PrimaryInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, long currentRpoViolation, Boolean hasInstance, String status, ManagedObjectReference peer) {
         this.settings = settings;
         this.configurationState = configurationState;
         this.configurationError = configurationError;
         this.recoveryState = recoveryState;
         this.recoveryError = recoveryError;
         this.testRecoveryState = testRecoveryState;
         this.lastTestRecoveryError = lastTestRecoveryError;
         this.sourceSiteUuid = sourceSiteUuid;
         this.destinationSiteUuid = destinationSiteUuid;
         this.currentRpoViolation = currentRpoViolation;
         this.hasInstance = hasInstance;
         this.status = status;
         this.peer = peer;
      }

   }
}
