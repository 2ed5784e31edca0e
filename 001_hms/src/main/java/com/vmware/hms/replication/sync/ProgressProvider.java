/*
 * Abstraction for polling sync progress: getProgress returns a ProgressInfo pairing a replication
 * state with a progress value, either of which stays null if never set.
 */
package com.vmware.hms.replication.sync;

import com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo;

public interface ProgressProvider {

   ProgressInfo getProgress() throws Exception;

   public static class ProgressInfo {

      private Integer progress;
      private ReplicationVmInfo.State state;

      /**
       * Produces ProgressInfo {state: ..., progress: ...}, printing null for an unset field.
       */
      public String toString() {
         return ProgressInfo.class.getSimpleName() + " {" +
         "state: " + state + ", progress: " + progress + "}";
      }

      public Integer getProgress() {
         return progress;
      }

      public void setProgress(Integer progress) {
         this.progress = progress;
      }

      public ReplicationVmInfo.State getState() {
         return state;
      }

      public void setState(ReplicationVmInfo.State state) {
         this.state = state;
      }
   }
}
