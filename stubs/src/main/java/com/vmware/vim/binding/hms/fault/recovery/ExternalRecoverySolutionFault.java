/*
 * Stand-in for one of the replication server API's recovery faults: ExternalRecoverySolutionFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

/**
 * Carries a group reference, who recovered it and a solution label; the full constructor hands one
 * message to both setOriginalMessage and setMessage.
 */
public class ExternalRecoverySolutionFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String recoveredBy;
   private String recoverySolutionLabel;

   public ExternalRecoverySolutionFault() {
   }

   public ExternalRecoverySolutionFault(String message, String groupMoId, String recoveredBy, String recoverySolutionLabel) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupMoId = groupMoId;
      this.recoveredBy = recoveredBy;
      this.recoverySolutionLabel = recoverySolutionLabel;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public String getRecoveredBy() {
      return recoveredBy;
   }

   public void setRecoveredBy(String recoveredBy) {
      this.recoveredBy = recoveredBy;
   }

   public String getRecoverySolutionLabel() {
      return recoverySolutionLabel;
   }

   public void setRecoverySolutionLabel(String recoverySolutionLabel) {
      this.recoverySolutionLabel = recoverySolutionLabel;
   }
}
