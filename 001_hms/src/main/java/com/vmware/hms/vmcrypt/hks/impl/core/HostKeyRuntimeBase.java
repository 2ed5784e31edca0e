/*
 * Contracts that HostKeyRuntime depends on: a single-threaded command executor, a scheduler, the
 * gateway that sends key changes to hosts and the persistence repository, along with value types
 * for per-key results and host-datastore mounts. RunnableWrapper runs a command under a diagnostic
 * operation id and a thread name of the form hks#N, restoring both afterwards.
 */
package com.vmware.hms.vmcrypt.hks.impl.core;

import com.vmware.hms.vmcrypt.hks.HostKeyEntity;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.util.DiagnosticContext;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public interface HostKeyRuntimeBase extends HostKeyService {

   /**
    * Have just one thread.
    */
   interface SingleThreadExecutor {
      void exec(Runnable command);
      ScheduledFuture<?> scheduleHostUpdate(String hostId, Runnable command, long millis, TimeUnit timeUnit);
      /**
       * Id of the operation now running; addKeys stores it in the AddOpTracker it creates.
       */
      String getCurrentOpId();
   }

   interface Scheduler {
      ScheduledFuture<?> scheduleHostUpdate(String hostId, Runnable command, long millis, TimeUnit timeUnit);
      void execute(Runnable command);
   }

   interface HostGateway {
      /**
       * Asynchronously apply/send some keys to one host
       * @param hostId never null
       * @param keys never null
       */
      CompletableFuture<OpResult[]> addKeys(String hostId, HostKeyService.KeySpec[] keys);

      /**
       * Asynchronously remove some keys from one host
       * @param hostId never null
       * @param keys never null
       */
      CompletableFuture<OpResult[]> removeKeys(String hostId, HostKeyService.KeySpec[] keys);
   }


   /**
    * Outcome for one key of a host request; onRequestCompleted matches it to the host's key by
    * KeySpec.
    */
   class OpResult {
      public final HostKeyService.KeySpec key;
      public final boolean success;

      public OpResult(HostKeyService.KeySpec key, boolean success) {
         this.key = key;
         this.success = success;
      }

      @Override
      public String toString() {
         return "OpResult[" + key + "; success=" + success + ']';
      }
   }

   /**
    * One host-datastore mount, as handed to the runtime at construction.
    */
   class HostDatastoreMount {
      public final String hostId;
      public final String datastoreId;

      public HostDatastoreMount(String hostId, String datastoreId) {
         this.hostId = hostId;
         this.datastoreId = datastoreId;
      }
   }

   interface Repository {
      void persistAddKeysPending(String hostId, HostKeyService.KeySpec[] diskKeySpecs);
      void persistAddKeysResult(String hostId, HostKeyRuntimeBase.OpResult[] opResults);
      void removeKeys(String hostId, HostKeyRuntimeBase.OpResult[] opResults);
      void removeKeysByHostId(String hostId);

      /**
       * Read once during the initial load to reconcile persisted host keys with the model.
       */
      List<HostKeyEntity> listHostKeyEntities();

      /**
       * @return the key specs of all secondary disks
       */
      List<HostKeyService.DiskKeySpec> listSecondaryDiskEntitiesSpecs();

   }

   void onHostDatastoreMount(String hostId, String datastoreId);
   void onHostDatastoreUnmount(String hostId, String datastoreId);

   /**
    * Wraps a command so that a RuntimeException is logged instead of escaping run(); with a
    * counter, each run gets the next op number.
    */
   static class RunnableWrapper implements Runnable {
      private final Runnable command;
      private final AtomicLong opNumberGenerator;

      public RunnableWrapper(Runnable command) {
         this(command, null);
      }

      public RunnableWrapper(Runnable command, AtomicLong opNumberGenerator) {
         this.opNumberGenerator = opNumberGenerator;
         this.command = command;
      }

      @Override
      public void run() {
         try {
            if(opNumberGenerator != null) {
               // incrementAndGet makes numbers start at 1 and grow per run, so the third run is
               // named hks#3.
               runCommand(command, opNumberGenerator.incrementAndGet());
            } else {
               command.run();
            }
         } catch(RuntimeException e) {
            LOG.error("", e);
         }
      }

      static void runCommand(Runnable command, long opNum) {
         // A caller's existing operation id is kept; only when none is set is a new hks#<uuid> id
         // set up, and only that one is released afterwards.
         String originalOpId = DiagnosticContext.getDiagnosticContext().getOperationId();
         if(originalOpId == null) {
            String opId = "hks#" + UUID.randomUUID().toString();
            DiagnosticContext.getDiagnosticContext().setupNdc(opId);
         }

         String name = Thread.currentThread().getName();
         try {
            // The thread name is swapped for the op number during the command and restored in
            // finally, even when the command throws.
            Thread.currentThread().setName("hks#" + opNum);
            command.run();
         } finally {
            Thread.currentThread().setName(name);
            if(originalOpId == null) {
               DiagnosticContext.getDiagnosticContext().releaseNdc();
            }
         }
      }
   }
}
