/*
 * Bridges application events to phone home. Every Spring ApplicationEvent reaches this listener,
 * and each task start or finish event is turned into an OperationResource and handed to the
 * collector at once. A started event yields a record with only the start time. A finished event
 * yields a complete record with start and completion times and a result. Task type ids are
 * translated through a small static lookup before sending.
 */
package com.vmware.hms.phcollector.ops;

import com.vmware.hms.app.event.HmsTaskFinishedEvent;
import com.vmware.hms.app.event.HmsTaskStartedEvent;
import com.vmware.hms.phcollector.HmsPhoneHomeCollector;
import com.vmware.hms.phcollector.model.resources.OperationResource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * this class handles publishing {@link OperationResource}.
 * It registers to receive {@link ApplicationEvent}, and upon such events, it
 * will create {@link OperationResource} and send them to phone home.
 **/
public class VrOperationsSender implements ApplicationListener<ApplicationEvent> {
   private static final Logger LOG = LoggerFactory.getLogger(VrOperationsSender.class);

   // Map HMS task IDs to phone home presentable name
   private static Map<String, String> taskTypeIdMap = new HashMap<>();
   // Bean that handle publishing into PH
   private HmsPhoneHomeCollector collector;

   private String hmsUuid;

   @Autowired
   public VrOperationsSender(HmsPhoneHomeCollector collector) {
      // The static map is filled in the constructor, so ids are translated only once an instance
      // exists; repeating the same put for every instance is harmless.
      taskTypeIdMap.put("RecoverReplicatedVmTask", "Failover");
      this.collector = collector;
      // The HMS UUID is read once here and reused for every operation sent, so a later change in
      // the data provider is not reflected.
      this.hmsUuid = collector.getDataProvider().getHmsUuid();

   }

   /**
    * get a presentable operation type for phone home.
    */
   private static String getOperationType(String taskTypeId) {
      String name = taskTypeIdMap.get(taskTypeId);
      // Unmapped ids pass through unchanged: for example, "RecoverReplicatedVmTask" becomes
      // "Failover", and any other id is sent as is.
      return (name == null) ? taskTypeId : name;
   }

   /**
    * represent the result in a phone-home meaningful word
    */
   private static String getResult(HmsTaskFinishedEvent e) {
      return e.isSuccess() ? "success" : "failure";
   }

   @Override
   public void onApplicationEvent(ApplicationEvent event) {
      // Every other event type is ignored.
      if (event instanceof HmsTaskStartedEvent) {
         handleHmsTaskStartedEvent((HmsTaskStartedEvent)event);
      } else if (event instanceof HmsTaskFinishedEvent) {
         handleHmsTaskFinishedEvent((HmsTaskFinishedEvent)event);
      }
   }

   /**
    * upon finished event, create and send a complete operation-resource for PH
    */
   private void handleHmsTaskFinishedEvent(HmsTaskFinishedEvent event) {
      LOG.debug("handle" + event);
      OperationResource opResource = new OperationResource(event.getId(), event.getStartTime(),
            event.getCompleteTime(), getOperationType(event.getTaskTypeId()), getResult(event), hmsUuid);
      collector.sendOperationResource(opResource);
   }

   /**
    * upon started event, create and send a started-only operation-resource for PH
    */
   private void handleHmsTaskStartedEvent(HmsTaskStartedEvent event) {
      LOG.debug("handle" + event);
      // Completion time and result are null because the task has not ended yet.
      OperationResource opResource = new OperationResource(event.getId(), event.getStartTime(), null,
            getOperationType(event.getTaskTypeId()), null, hmsUuid);
      collector.sendOperationResource(opResource);
   }

}
