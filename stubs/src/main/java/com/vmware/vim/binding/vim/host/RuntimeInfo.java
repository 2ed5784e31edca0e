/* Stand-in for the virtualization API binding type host.RuntimeInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

/**
 * Lacks powerState and bootTime, which the public runtime info reports alongside these fields.
 */
public class RuntimeInfo {
   public com.vmware.vim.binding.vim.HostSystem.ConnectionState connectionState;
   public boolean inMaintenanceMode;
   public String standbyMode;
   public String cryptoState;
   public com.vmware.vim.binding.vim.HostSystem.ConnectionState getConnectionState() { return connectionState; }
   public void setConnectionState(com.vmware.vim.binding.vim.HostSystem.ConnectionState connectionState) { this.connectionState = connectionState; }
   public boolean isInMaintenanceMode() { return inMaintenanceMode; }
   public void setInMaintenanceMode(boolean inMaintenanceMode) { this.inMaintenanceMode = inMaintenanceMode; }
   public String getStandbyMode() { return standbyMode; }
   public void setStandbyMode(String standbyMode) { this.standbyMode = standbyMode; }
   public String getCryptoState() { return cryptoState; }
   public void setCryptoState(String cryptoState) { this.cryptoState = cryptoState; }
}
