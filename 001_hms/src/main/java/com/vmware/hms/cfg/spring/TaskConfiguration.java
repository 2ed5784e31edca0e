/*
 * Builds the executor selector, which maps executor names to executors. "hms-main" maps to the
 * injected threadPool bean and "sync" to the SyncExecutor bean. Each name in a fixed list maps to
 * whatever the ThrottledExecutorFactory returns for that name.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.task.DefaultExecutorSelector;
import com.vmware.hms.task.SyncExecutor;
import com.vmware.hms.task.throttle.ThrottledExecutorFactory;
import com.vmware.jvsl.executors.WrappingExecutorService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskConfiguration {
   /**
    * Holds 24 distinct names, none equal to "hms-main" or "sync". Arrays.asList returns a
    * fixed-size list, so it cannot grow at runtime.
    */
   private static final List<String> throttledExecutorNames = Arrays
           .asList("hbr-management", "hms-management", "configure", "reconfigure", "move-to", "pause-resume",
                   "full-sync", "unconfigure", "switch-replication-port", "create-image", "commit-image",
                   "revert-image",
                   "recover", "planned-failover", "test-failover", "remote-configure", "remote-reconfigure",
                   "remote-move-to", "remote-unconfigure", "remote-reverse", "sdrs-move-collection", "diagnostics",
                   "set-network-mappings", "remote-action");

   @Bean
   public DefaultExecutorSelector poolSelector(
           @Qualifier("threadPool") final WrappingExecutorService executor
   ) {
      final Map<String, Executor> executorMap = new HashMap<>();
      executorMap.put("hms-main", executor);
      // Within a @Configuration class, this call returns the container's SyncExecutor bean rather
      // than a new instance. The same holds for throttledExecutorFactory() below.
      executorMap.put("sync", syncExecutor());
      final ThrottledExecutorFactory throttledExecutorFactory = throttledExecutorFactory();
      for (final String executorName : throttledExecutorNames) {
         // HashMap.put replaces earlier values, so adding "hms-main" or "sync" to the list would
         // displace those entries. With the current list the map ends with 26 entries.
         executorMap.put(executorName, throttledExecutorFactory.getExecutor(executorName));
      }
      // The injected pool is passed both on its own and as the "hms-main" map entry.
      return new DefaultExecutorSelector(executor, executorMap);
   }

   @Bean
   public SyncExecutor syncExecutor() {
      return new SyncExecutor();
   }

   @Bean
   public ThrottledExecutorFactory throttledExecutorFactory() {
      return new ThrottledExecutorFactory();
   }
}
