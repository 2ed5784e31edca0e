/*
 * Command-line tool that asks the HMS diagnostics manager to delete one support bundle, named by
 * the supportbundlekey argument, and waits for the server task that the request starts. doWork
 * gets a VC login and opens an HMS session with it. Inside that session it starts the delete,
 * blocks until the task finishes, and rethrows the task's own fault on any state other than
 * success. main wraps the whole run in the shared exception handler.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.run.HmsRunnable;
import com.vmware.hms.apps.util.util.ServiceAccountAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class DeleteSupportBundle extends ServiceAccountAction {

   /**
    * @inheritDoc
    */
   @Override
   protected String[] getRequiredArgs() {
      // host and port locate the HMS server, and supportbundlekey picks the bundle to remove.
      return new String[] { "host", "port", "supportbundlekey" };
   }

   @Override
   protected void doWork(final ArgParser argParser) throws Exception {
      final VcLogin vcLogin = this.getVcLogin(argParser);
      HmsRunnable.withHms(new HmsRunnable(argParser.getArgs(), vcLogin) {

         @Override
         public void run() throws Exception {

            // The diagnostics manager is addressed by the fixed managed object id
            // "diagnostics-manager" rather than looked up.
            DiagnosticsManager diagnosticManager = this.client.createStub(
                  DiagnosticsManager.class,
                  new MoRef(DiagnosticsManager.class, "diagnostics-manager"));

            String supportBundleKey = argParser.getArg("supportbundlekey");
            // The delete call is asynchronous, so the BlockingFuture receives the task reference
            // and get() waits until it arrives.
            Future<ManagedObjectReference> fDeleteSupportBundleTaskRef =
                  new BlockingFuture<ManagedObjectReference>();
            diagnosticManager.deleteSupportBundle(supportBundleKey, fDeleteSupportBundleTaskRef);
            ManagedObjectReference deleteSupportBundleTaskRef = fDeleteSupportBundleTaskRef.get();
            // waitForTask returns only once the task has ended, so the state check below sees a
            // final result.
            TaskInfo deleteSupportBundleTaskResult =
                  VimTaskMonitor.waitForTask(this.client, deleteSupportBundleTaskRef);
            // Only success returns normally; any other state turns the server-side fault into the
            // exception thrown out of run.
            if (TaskInfo.State.success != deleteSupportBundleTaskResult.getState()) {
               throw deleteSupportBundleTaskResult.getError();
            } else {
               return;
            }
         }
      });
   }

   public static void main(final String[] args) {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            new DeleteSupportBundle().run(args);
         }
      });
   }
}
