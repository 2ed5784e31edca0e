/* Stand-in for the virtualization API binding type HostSystem: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface HostSystem extends com.vmware.vim.binding.vim.ManagedEntity {
   void configureCryptoKey(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId);
   com.vmware.vim.binding.vim.host.ConfigInfo getConfig();
   com.vmware.vim.binding.vim.host.ConfigManager getConfigManager();
   com.vmware.vim.binding.vim.host.HardwareInfo getHardware();
   com.vmware.vim.binding.vim.host.RuntimeInfo getRuntime();
   com.vmware.vim.binding.vim.host.Summary getSummary();
   void updateSslThumbprintInfo(com.vmware.vim.binding.vim.host.SslThumbprintInfo sslThumbprintInfo, String actionType);
   void getConfigManager(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.host.ConfigManager> f);

   public static enum ConnectionState {
      connected, notResponding, disconnected;
   }

   public static enum StandbyMode {
      entering, exiting, in, none;
   }

   /**
    * This stub defines only safe; the vSphere host crypto states also include incomplete, prepared
    * and pendingIncomplete.
    */
   public static enum CryptoState {
      safe;
   }
}
