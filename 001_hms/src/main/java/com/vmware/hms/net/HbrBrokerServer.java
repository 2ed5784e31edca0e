/*
 * Ties one HBR server's broker side together: it owns a mappings synchronizer fed by an inner
 * gateway and a broker-manager synchronizer, and both are keyed by the same server UUID. The
 * gateway turns each callback-style BrokerManager call into a CompletableFuture. The broker call
 * first yields a task reference, and TaskMonitorFacade then watches that task on the server view
 * until it finishes. The broker manager is read from the view on every call, so each gateway call
 * uses whatever manager the view returns at that moment.
 */
package com.vmware.hms.net;

import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.remote.hbr.BrokerManagerSynchronizer;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrBrokerServer
{

   private static final Logger log = LoggerFactory.getLogger(HbrBrokerServer.class);
   private final UUID uuid;
   private final HbrServerView serverView;
   private final HbrBrokerMappingsSynchronizer mappingsSynchronizer;
   private final BrokerManagerSynchronizer brokerManagerSynchronizer;

   public HbrBrokerServer(UUID uuid, HbrServerView serverView)
   {
      this.uuid = uuid;
      this.serverView = serverView;
      this.mappingsSynchronizer =
         new HbrBrokerMappingsSynchronizer(uuid, new HbrBrokerMappingsGateway());
      this.brokerManagerSynchronizer = new BrokerManagerSynchronizer(uuid, serverView);
   }

   public HbrBrokerMappingsSynchronizer getMappingsSynchronizer()
   {
      return mappingsSynchronizer;
   }

   /**
    * The mappings synchronizer starts first, and stop reverses the order so that the
    * broker-manager synchronizer is stopped before it.
    */
   public void start()
   {
      mappingsSynchronizer.start();
      brokerManagerSynchronizer.start();
   }

   public void stop()
   {
      brokerManagerSynchronizer.stop();
      mappingsSynchronizer.stop();
   }

   public BrokerManager getBrokerManager()
   {
      return serverView.getBrokerManager();
   }

   /**
    * This is an inner, non-static class because it reads the enclosing server's serverView and
    * getBrokerManager, so it is created with an enclosing instance, as the constructor does.
    */
   class HbrBrokerMappingsGateway
   {
      CompletableFuture<Void> addServerMappings(GroupServerMappingSpec[] mappings)
      {
         return brokerAsyncTask(f -> getBrokerManager().addServerMappings(mappings, f));
      }

      CompletableFuture<Void> deleteServerMappings(String[] replicationIds)
      {
         return brokerAsyncTask(f -> getBrokerManager().deleteServerMappings(replicationIds, f));
      }

      CompletableFuture<GroupServerMappingSpec[]> getServerMappings()
      {
         return brokerAsyncTask(f -> getBrokerManager().dumpServerMappings(f));
      }

      <T> CompletableFuture<T> brokerAsyncTask(
         Consumer<VlsiCompletableFuture<ManagedObjectReference>> brokerOperation)
      {
         // f receives the task reference produced by the broker call, while result is the future
         // callers hold; result is completed only with the monitored task's outcome.
         CompletableFuture<T> result = new CompletableFuture<>();
         VlsiCompletableFuture<ManagedObjectReference> f = new VlsiCompletableFuture<>();
         // If the broker call throws synchronously, the exception becomes a failed result instead
         // of escaping to the caller.
         try
         {
            brokerOperation.accept(f);
            // A failure in f or in task monitoring reaches whenComplete as the exception and fails
            // result; otherwise result gets the monitored task's value.
            f.thenCompose(taskRef -> TaskMonitorFacade.<T>monitorHbrTask(taskRef, serverView))
               .whenComplete((value, exception) -> {
                  if (exception != null)
                  {
                     result.completeExceptionally(exception);
                  }
                  else
                  {
                     result.complete(value);
                  }
               });
         }
         catch (Throwable t)
         {
            result.completeExceptionally(t);
         }
         return result;
      }
   }
}
