/*
 * Holds what RecoveryUtils.reloadFromPath reports: whether the new vmx path matched the VM's
 * existing one, and the vmx path the VM had before the call, which is null if it had none. Both
 * values are set only in the constructor.
 */
package com.vmware.hms.recovery;

/**
 * Result of {@link RecoveryUtils#reloadFromPath(com.vmware.jvsl.sessions.net.VcServerView, com.vmware.vim.binding.vmodl.ManagedObjectReference, String)}.
 */
public class ReloadVmResult {
   private boolean sameVmConfigFiles;
   private String oldConfigFilePath;

   public ReloadVmResult(boolean sameVmConfigFiles, String oldConfigFilePath) {
      this.sameVmConfigFiles = sameVmConfigFiles;
      this.oldConfigFilePath = oldConfigFilePath;
   }

   public boolean isSameVmConfigFiles() {
      return sameVmConfigFiles;
   }

   public String getOldConfigFilePath() {
      return oldConfigFilePath;
   }
}
