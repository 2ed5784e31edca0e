/*
 * Command-line tool that has HMS build a support bundle and prints the bundle's details as JSON on
 * stdout. doWork gets a VC login, opens an HMS session and starts generateSupportBundle on the
 * diagnostics manager, then blocks until the task finishes. On success the task result is
 * converted by SupportBundleData into a map for Jackson to serialize; a failed task rethrows its
 * fault instead.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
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

import java.text.SimpleDateFormat;
import java.util.Map;

public class GenerateSupportBundle extends ServiceAccountAction {

   /**
    * @inheritDoc
    */
   @Override
   protected String[] getRequiredArgs() {
      // Only the HMS host and port are needed, because generation takes no bundle key.
      return new String[] { "host", "port"};
   }

   @Override
   protected void doWork(final ArgParser argParser) throws Exception {
      final VcLogin vcLogin = this.getVcLogin(argParser);
      HmsRunnable.withHms(new HmsRunnable(argParser.getArgs(), vcLogin) {
         @Override
         public void run() throws Exception {

            DiagnosticsManager diagnosticManager = this.client.createStub(
                  DiagnosticsManager.class,
                  new MoRef(DiagnosticsManager.class, "diagnostics-manager"));

            Future<ManagedObjectReference> fGenerateSupportBundleTaskRef =
                  new BlockingFuture<ManagedObjectReference>();
            // The call is asynchronous, so the future's get() below waits for the task reference.
            diagnosticManager.generateSupportBundle(fGenerateSupportBundleTaskRef);
            ManagedObjectReference generateSupportBundleTaskRef = fGenerateSupportBundleTaskRef.get();
            TaskInfo generateSupportBundleTaskResult =
                  VimTaskMonitor.waitForTask(this.client, generateSupportBundleTaskRef);
            // Any state other than success makes the task's fault the exception thrown out of run.
            if (TaskInfo.State.success != generateSupportBundleTaskResult.getState()) {
               throw generateSupportBundleTaskResult.getError();
            } else {
               // The cast expects the task's result to be an HmsSupportBundleInfo; any other type
               // raises ClassCastException.
               DiagnosticsManager.HmsSupportBundleInfo supportBundleInfo = 
                     (DiagnosticsManager.HmsSupportBundleInfo) generateSupportBundleTaskResult.getResult();
               // The map returned by SupportBundleData is what gets serialized, not the binding
               // object itself.
               Map<String, Object> supportBundleData = SupportBundleData.extractSupportBundleData(supportBundleInfo);
               ObjectMapper jsonMapper = new ObjectMapper();
               // Date values are formatted as yyyy-MM-dd HH:mm:ss Z, where Z adds the numeric zone
               // offset such as +0000.
               SerializationConfig serializationConfig = jsonMapper.getSerializationConfig().
                     with(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"));
               // Jackson configs are immutable, so the copy returned by with() only takes effect
               // once setConfig installs it.
               jsonMapper.setConfig(serializationConfig);
               // No indentation is enabled, so the JSON comes out on a single line.
               System.out.println(jsonMapper.writeValueAsString(supportBundleData));
            }
         }
      });
   }

   public static void main(final String[] args) {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            new GenerateSupportBundle().run(args);
         }
      });
   }
}
