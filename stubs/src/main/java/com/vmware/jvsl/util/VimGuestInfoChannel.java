/* Stand-in for the helper library's guest-info channel with a VM: values are exchanged through the
 * VM's "guestinfo.<key>" configuration entries, written by reconfiguring the VM (waiting for the
 * task) and read from its configuration. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.vmomi.client.Client;

public class VimGuestInfoChannel {

   static final String PREFIX = "guestinfo.";

   private final VirtualMachine vm;
   private final Client client;

   public VimGuestInfoChannel(VirtualMachine vm, Client client) {
      this.vm = vm;
      this.client = client;
   }

   /**
    * Sets guestinfo.key to value on the VM; a failed reconfiguration throws its fault (checked
    * faults wrapped in RuntimeException).
    */
   public void send(String key, String value) {
      final ConfigSpec spec = new ConfigSpec();
      spec.setExtraConfig(new OptionValue[] { new OptionValue(PREFIX + key, value) });
      final TaskInfo info;
      try {
         info = VimTaskMonitor.waitForTask(client, vm.reconfigure(spec));
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while writing guest info", e);
      } catch (java.util.concurrent.ExecutionException e) {
         throw new IllegalStateException("Writing guest info failed", e.getCause());
      }
      if (info.getState() != TaskInfo.State.success) {
         final Exception error = info.getError();
         if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
         }
         throw new IllegalStateException("Writing guest info failed", error);
      }
   }

   /** The value of guestinfo.key on the VM, or null when it has none. */
   public String receive(String key) {
      final ConfigInfo config = vm.getConfig();
      if (config == null || config.getExtraConfig() == null) {
         return null;
      }
      for (OptionValue o : config.getExtraConfig()) {
         if ((PREFIX + key).equals(o.getKey())) {
            return o.getValue() == null ? null : String.valueOf(o.getValue());
         }
      }
      return null;
   }
}
