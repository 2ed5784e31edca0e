/* Stand-in for the virtualization API binding type host.Service: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class Service {
   public String key;
   public boolean running;
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public boolean isRunning() { return running; }
   public void setRunning(boolean running) { this.running = running; }

   public static enum Policy {
      on, automatic, off;
   }
}
