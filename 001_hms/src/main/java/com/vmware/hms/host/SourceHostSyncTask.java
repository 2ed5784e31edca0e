/*
 * Runs host sync requests one at a time for each targetId, in the order they were submitted, while
 * requests for different targets can run in parallel on the service scheduler. Each target has a
 * deque in a concurrent map. scheduleRequest appends to it and submits a RequestProcessor only
 * when the deque had been empty. The processor leaves each request at the head while it runs and
 * removes it only afterwards. A non-empty deque therefore means a processor is active or
 * rescheduled, and new requests just wait in line.
 */
package com.vmware.hms.host;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A task handler for {@link SourceHostSyncRequest}s to ensure the requests are
 * executed sequentially to prevent conflicting action on the same target
 */
class SourceHostSyncTask {

   final Logger LOG;
   final HostCertificateService service;

   /** Map of sync requests - see {@link #getRequests(String)} */
   private Map<String, Deque<SourceHostSyncRequest>> syncRequests = new ConcurrentHashMap<>();

   SourceHostSyncTask(Logger log, HostCertificateService service) {
      LOG = log;
      this.service = service;
   }

   /**
    * A task handler that processes the requests for a given targetId
    * sequentially to prevent conflicting changes on the same target
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   private class RequestProcessor implements Runnable {

      private final String targetId;

      RequestProcessor(String targetId) {
         this.targetId = targetId;
      }

      @Override
      public void run() {
         SourceHostSyncRequest request = null;
         try {
            Deque<SourceHostSyncRequest> requests = getRequests(targetId);
            // False on the first pass of every run, so after a reschedule the request left at the
            // head (the one that failed) is executed again rather than skipped.
            boolean removeFirst = false;
            while(true) {
               synchronized(requests) {
                  if (removeFirst) {
                     requests.removeFirst();
                  }

                  request = requests.peekFirst();
                  if (request == null) {
                     break;
                  }
               }

               // Set before running, so a request is removed only on the next loop pass, after it
               // has finished without throwing.
               removeFirst = true;

               // Runs outside the lock so scheduleRequest can keep adding requests to the deque
               // while this one is being processed.
               request.run(service);
            }
         } catch(SourceHostSyncRequest.TargetNotFoundException e) {
            // No retry ... as the target is not found
            LOG.error("Error executing " + request + " : target gone");
            Deque<SourceHostSyncRequest> requests = getRequests(targetId);
            synchronized(requests) {
               requests.removeFirst();
               if (!requests.isEmpty()) {
                  service.scheduler.submit(this);
               }
            }
         } catch(Throwable t) {
            LOG.error("Error executing " + request, t);

            // Re-schedule
            LOG.debug("re-schedule");

            // Reschedules this same processor; the failed head request is retried after 30 seconds
            // and later requests for the target wait behind it.
            service.scheduler.schedule(this, HostCertificateSyncTask.LONG_DELAY_SEC, TimeUnit.SECONDS);
         }
      }
   }

   /**
    * Schedules a synchronization request for execution.
    * Note: requests for the same targetId are executed in the order in which
    * they are scheduled. Requests for different targetId's
    * can be executed concurrently.
    * @param request the request to process
    */
   void scheduleRequest(SourceHostSyncRequest request) {
      Deque<SourceHostSyncRequest> requests = getRequests(request.targetId);

      /** Synchronize on the queue itself */
      synchronized(requests) {
         requests.add(request);
         // The add and the size check share the lock with the processor's remove-and-peek; if the
         // processor empties the deque and exits, the next request added sees size 1 and starts a
         // new processor.
         if (requests.size() == 1) { //  Request queue size() == 1 means the request handler was not running.
            LOG.debug("scheduleSyncRequest: " + request);
            service.scheduler.submit(new RequestProcessor(request.targetId));
         } else {
            LOG.debug("addSyncRequest: " + request);
         }
      }
   }

   /**
    * Return the queue of {@link SourceHostSyncRequest}'s for a given target id,
    * creating it if needed. The queues are accessed both by the thread that
    * schedules the requests and by the one that executes them, thus
    * {@link ConcurrentHashMap} is used.
    * @param hbrServerId the target id
    * @return the queue of requests for the target id
    */
   private Deque<SourceHostSyncRequest> getRequests(String hbrServerId) {

      Deque<SourceHostSyncRequest> list = syncRequests.get(hbrServerId);

      if (list == null) {
         list = new LinkedList<>();
         // If two threads create a deque at the same time, putIfAbsent keeps the first one and the
         // other thread adopts it, so both lock and fill the same deque.
         Deque<SourceHostSyncRequest> prev = syncRequests.putIfAbsent(hbrServerId, list);

         if (prev != null) {
            list = prev;
         }
      }
      return list;
   }

}
