/*
 * Removes the OVF property named "password" from the VM given by the vmid argument and prints the
 * result of the reconfiguration. The VC connection is opened by SdkTunnelVcRunnable, and
 * OvfPropertyCleaner does the removal inside that session.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.run.SdkTunnelVcRunnable;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.OvfPropertyCleaner;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;

public class DropPasswd extends App {
   
   protected static long TASK_TIMEOUT = 60000;
   protected static final String[] REQUIRED_ARGS = {
      "vmid"
   };

  
   public static void main(final String[] args) {

      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            new DropPasswd().run(args);
         }
      });
   }

   @Override
   public void run(final String[] args) {
      // Registers the vim binding package before any VC call so that VM and task types can be
      // handled.
      VmodlContext.initContext(new String[] {
            "com.vmware.vim.binding.vim"
      });
      final ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);

      VcRunnable.withVc(new SdkTunnelVcRunnable(argParser.getArgs()) {
         @Override
         public void run() throws Exception {
            ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, argParser.getArg("vmid"));
            // Returns the reconfiguration task's info, or null when nothing was reconfigured.
            TaskInfo taskInfo = OvfPropertyCleaner.removeProperty("password",vmRef,this.getClient());
            // A null TaskInfo prints "Property not found"; otherwise the task's final state, for
            // example success or error, is printed.
            String result = (taskInfo == null) ? "Property not found" : taskInfo.getState().toString();
            System.out.println("VM reconfiguration result: " + result);
         }
      });
   }

}
