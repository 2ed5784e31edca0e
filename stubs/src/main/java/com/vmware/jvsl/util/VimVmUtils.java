/* Stand-in for the helper library's virtual machine power helpers: power a VM on or shut it down
 * (through the guest, or by powering it off) and wait until that is done. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.TimeoutException;

public final class VimVmUtils {

   static final long POLL_INTERVAL_MILLIS = 1000;

   private VimVmUtils() {
   }

   /** Powers the VM on (on the host the server picks) and waits for the task; its fault is thrown. */
   public static void powerOn(Client client, VirtualMachine vm) throws Exception {
      waitForSuccess(client, vm.powerOn(null));
   }

   /**
    * Shuts the VM down: with soft, asks the guest to shut down and waits up to timeoutSeconds for
    * the VM to be powered off (TimeoutException after that); otherwise powers it off and waits
    * for the task. A VM that is already off is left alone.
    */
   public static void shutdownVm(Client client, String vmId, boolean soft, int timeoutSeconds) throws Exception {
      final VirtualMachine vm = client.createStub(VirtualMachine.class, new MoRef<>(VirtualMachine.class, vmId));
      if (isPoweredOff(vm)) {
         return;
      }
      if (!soft) {
         waitForSuccess(client, vm.powerOff());
         return;
      }
      vm.shutdownGuest();
      final long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
      while (!isPoweredOff(vm)) {
         if (System.currentTimeMillis() >= deadline) {
            throw new TimeoutException("VM " + vmId + " did not shut down within " + timeoutSeconds + " s");
         }
         Thread.sleep(POLL_INTERVAL_MILLIS);
      }
   }

   private static boolean isPoweredOff(VirtualMachine vm) {
      return vm.getRuntime() != null && vm.getRuntime().getPowerState() == VirtualMachine.PowerState.poweredOff;
   }

   private static void waitForSuccess(Client client, ManagedObjectReference taskRef) throws Exception {
      final TaskInfo info = VimTaskMonitor.waitForTask(client, taskRef);
      if (info.getState() != TaskInfo.State.success) {
         throw info.getError() != null ? info.getError() : new IllegalStateException("Task " + taskRef + " failed");
      }
   }
}
