/* Stand-in for the virtualization API binding type host.NetCapabilities: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class NetCapabilities {
   public boolean usesServiceConsoleNic;
   public boolean isUsesServiceConsoleNic() { return usesServiceConsoleNic; }
   public void setUsesServiceConsoleNic(boolean usesServiceConsoleNic) { this.usesServiceConsoleNic = usesServiceConsoleNic; }
}
