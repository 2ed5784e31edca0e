/* Stand-in for the replication server's generated API (hms): OutgoingReplicationTabularInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class OutgoingReplicationTabularInfo extends ReplicationTabularInfo {
   public int currentRpoViolation;
   public Long rpo;
   public Boolean scaleOut;
   public String status;
   public String testRecoveryState;

   public OutgoingReplicationTabularInfo() {
   }

   public OutgoingReplicationTabularInfo(ManagedObjectReference replication, ReplicationTabularInfo.Vm vm, String name, String status, String testRecoveryState, int currentRpoViolation, Long rpo, ReplicationTabularInfo.Site sourceSite, ReplicationTabularInfo.Site targetSite, Boolean peerHealthy, String hbrServerUuid, String hbrServerName, Boolean scaleOut) {
      this.replication = replication;
      this.vm = vm;
      this.name = name;
      this.status = status;
      this.testRecoveryState = testRecoveryState;
      this.currentRpoViolation = currentRpoViolation;
      this.rpo = rpo;
      this.sourceSite = sourceSite;
      this.targetSite = targetSite;
      this.peerHealthy = peerHealthy;
      this.hbrServerUuid = hbrServerUuid;
      this.hbrServerName = hbrServerName;
      this.scaleOut = scaleOut;
   }

   public int getCurrentRpoViolation() {
      return currentRpoViolation;
   }
   public void setCurrentRpoViolation(int currentRpoViolation) {
      this.currentRpoViolation = currentRpoViolation;
   }
   public Long getRpo() {
      return rpo;
   }
   public void setRpo(Long rpo) {
      this.rpo = rpo;
   }
   public Boolean getScaleOut() {
      return scaleOut;
   }
   public Boolean isScaleOut() {
      return scaleOut;
   }
   public void setScaleOut(Boolean scaleOut) {
      this.scaleOut = scaleOut;
   }
   public String getStatus() {
      return status;
   }
   public void setStatus(String status) {
      this.status = status;
   }
   public String getTestRecoveryState() {
      return testRecoveryState;
   }
   public void setTestRecoveryState(String testRecoveryState) {
      this.testRecoveryState = testRecoveryState;
   }
}
