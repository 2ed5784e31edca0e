/*
 * Polls a vAPI task through a Tasks stub until it reports success or failure or a seconds budget
 * runs out. It returns the final Info, rethrows the task's own error, or raises TimeoutException
 * with the last state seen.
 */
package com.vmware.hms.util;

import com.vmware.cis.Tasks;
import com.vmware.cis.task.Info;
import com.vmware.cis.task.Status;
import com.vmware.jvsl.vapi.client.VapiService;
import com.vmware.vapi.std.errors.ResourceInaccessible;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VapiTaskMonitor {
   private static final Logger log = LoggerFactory.getLogger("hms.util");

   /**
    * Polls the task every 10 seconds until it succeeds, fails or the
    * timeout elapses.
    *
    * @param taskId
    * @throws TimeoutException
    * @throws Exception
    */
   public static Info waitForTask(String taskId, VapiService vapi,
         int timeoutSec)
         throws TimeoutException, Exception {
      // The stub is created once and reused for every poll of the same task id.
      Tasks tasks = (Tasks) vapi.createStub(Tasks.class);
         int initialTimeoutSec = timeoutSec;
         Info taskInfo = null;
         while (timeoutSec > 0) {
            try {
               taskInfo = tasks.get(taskId, null);
               if (taskInfo.getStatus() == Status.SUCCEEDED) {
                  return taskInfo;
               } else if (taskInfo.getStatus() == Status.FAILED) {
                  throw taskInfo.getError();
               }

               // Sleep for 10 seconds between task status polls
               Thread.sleep(10 * 1000);
               // The budget drops by 10 only after a full sleep. With 25 seconds the task is
               // polled at 25, 15 and 5 remaining, and then -5 ends the loop. A budget of zero or
               // less never polls, so taskInfo stays null.
               timeoutSec -= 10;
            } catch(InterruptedException e) {
               log.warn("Caught interrupted exception. Stopping wait for task.", e);
               Thread.currentThread().interrupt();
               throw e;
            } catch (ResourceInaccessible res) {
               log.info("Caught resource inaccessible exception. Retrying after 10 seconds.", res);
               Thread.sleep(10 * 1000);
               timeoutSec -= 10;
            }
         }
         String exceptionMessage = "Task did not complete within "
               + initialTimeoutSec + " seconds.";
         // This is appended only when at least one poll returned, so the message shows the last
         // known state.
         if (taskInfo != null) {
            exceptionMessage += "Current task state of " + taskId + " is " + taskInfo;
         }
         throw new TimeoutException(exceptionMessage);
      }

}
