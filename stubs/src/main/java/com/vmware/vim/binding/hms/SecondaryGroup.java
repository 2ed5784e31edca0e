/* Stand-in for the replication server's generated API (hms): SecondaryGroup, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface SecondaryGroup extends Group {
   ManagedObjectReference remoteMoveTo(ManagedObjectReference arg0, String arg1);
   void updateVmDisks(UpdatedDisk[] updatedDisks) throws InvalidState;
   void updateVmDisks(UpdatedDisk[] updatedDisks, Future<Void> f);
   void autoAssignHbrServer(Boolean scaleOut, String hbrTag, String primaryTaskId, Future<ManagedObjectReference> fTask);
   ManagedObjectReference autoAssignHbrServer(Boolean scaleOut, String hbrTag, String primaryTaskId);

   public static class SecondaryExtendedInfo extends Group.ExtendedInfo {
      public SecondaryExtendedInfo() {
      }

      public SecondaryExtendedInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, long currentRpoViolation, Boolean hasInstance, String status, ManagedObjectReference group, GroupInstance instance, VirtualMachineExtendedInfo[] vm, HbrServer.Info hbr, Exception lastGroupError, ReplicationIssue issue, ManagedObjectReference peer, String state, String recoverySolution) {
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
         this.state = state;
         this.recoverySolution = recoverySolution;
      }


      public static class Page {
         public SecondaryGroup.SecondaryExtendedInfo[] info;
         public int requestedCount;
         public int startPosition;
         public int totalCount;

         public Page() {
         }

         public Page(int startPosition, int requestedCount, int totalCount, SecondaryGroup.SecondaryExtendedInfo[] info) {
            this.startPosition = startPosition;
            this.requestedCount = requestedCount;
            this.totalCount = totalCount;
            this.info = info;
         }

         public SecondaryGroup.SecondaryExtendedInfo[] getInfo() {
            return info;
         }
         public void setInfo(SecondaryGroup.SecondaryExtendedInfo[] info) {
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

   public static class SecondaryInfo extends Group.Info {
      public SecondaryInfo() {
      }

      public SecondaryInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, long currentRpoViolation, Boolean hasInstance, String status, ManagedObjectReference peer, String state) {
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
         this.state = state;
      }

   }
}
