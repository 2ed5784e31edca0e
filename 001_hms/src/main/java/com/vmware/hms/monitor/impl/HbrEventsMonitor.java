/*
 * Reacts to HBR events from VC for six event type ids, read in pages of 1000 with a read interval
 * of 5000 set in the base class. For each event with a VM, it finds the primary group holding that
 * VM. Then, under a LocksManager lock keyed by the group's moId on the reconfigure executor, it
 * rebuilds the group and sets or clears its primary replication error. A lost connection to the
 * HBR server sets an error built from the event message; a restored connection or any delta
 * completion passes null. numNotProcessedEvents counts events from queuing until their locked work
 * ends.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.vim.binding.hms.fault.ReplicationError;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the monitor which listens for VC Events related to HBR.
 */
public class HbrEventsMonitor extends AbstractEventsMonitor {

   private static final Logger log = LoggerFactory.getLogger(HbrEventsMonitor.class);

   /**
    * Each id needs a matching case in processEvent's switch; an id without one reaches the default
    * case, which logs it and drops the event.
    */
   private static final String[] EVENT_TYPES = {
         "hbr.primary.NoConnectionToHbrServerEvent",
         "hbr.primary.ConnectionRestoredToHbrServerEvent",
         "hbr.primary.DeltaCompletedEvent",
         "hbr.primary.FSQuiescedDeltaCompletedEvent",
         "hbr.primary.AppQuiescedDeltaCompletedEvent",
         "hbr.primary.UnquiescedDeltaCompletedEvent"
   };

   private static final int EVENTS_PAGE_SIZE = 1000;
   private static final long EVENT_READ_INTERVAL = 5000;

   private final PrimaryVirtualMachineRepository primaryVirtualMachineRepository;
   private final LocksManager locksManager;
   private final Executor reconfigureExecutor;


   public HbrEventsMonitor(ServerRegistryHms serverRegistry,
                           PrimaryVirtualMachineRepository primaryVirtualMachineRepository,
                           ExecutorSelector executorSelector,
                           LocksManager locksManager,
                           ScheduledExecutorService scheduledExecutorService) {
      super(serverRegistry, scheduledExecutorService, EVENTS_PAGE_SIZE, EVENT_READ_INTERVAL);
      this.primaryVirtualMachineRepository = primaryVirtualMachineRepository;
      this.locksManager = locksManager;
      // The locked work for every event runs on the executor chosen under the name "reconfigure".
      this.reconfigureExecutor = executorSelector.select("reconfigure");
   }

   @Override
   protected String[] getEventTypeIds() {
      return EVENT_TYPES;
   }

   @Override
   public void onNextPage(List<Event> eventPage) {
      // Events that are not EventEx, or that have no VM, are logged and skipped. processEvent
      // catches its own failures, so one bad event never stops the rest of the page.
      eventPage.forEach(event -> {
         if ((event instanceof EventEx)) {
            if (event.getVm() == null) {
               log.warn("VM property not set for event: " + event);
            } else {
               processEvent((EventEx)event);
            }
         } else {
            log.error("Unrecognized type of event received: " + event);
         }
      });
   }

   private void processEvent(EventEx event) {
      try {
         final ManagedObjectReference vmRef = event.getVm().getVm();
         // Looks the group up by the VM's managed object id. It is null when the VM belongs to no
         // primary group.
         final PrimaryGroupEntity primaryGroupEntity =
               findPrimaryGroupEntity(vmRef.getValue());
         if (primaryGroupEntity == null) {
            log.warn("Could not find primary group for source VC event: " + event);
            return;
         }

         final String groupMoId = primaryGroupEntity.getMoValue();
         log.debug("Processing source VC event: " + getEventLabel(event) + " for group: " + groupMoId);
         // Incremented before the locked work is queued and decremented in whenComplete. The count
         // therefore covers both the wait for the lock and the run, whether the work succeeds or
         // fails.
         numNotProcessedEvents.incrementAndGet();


         // The label, for example "HbrEventsMonitor.processEvent([42]
         // hbr.primary.DeltaCompletedEvent, group-1)", names the work. groupMoId is the lock key.
         locksManager
            .asyncExecuteLocked(
               "HbrEventsMonitor.processEvent(" + getEventLabel(event) +", " + groupMoId + ")",
               groupMoId,
               () -> {
                  final PrimaryGroupImpl primaryGroup;
                  try {
                     // The group is rebuilt inside the lock from the entity read before locking.
                     // If that fails, the event is logged and dropped.
                     primaryGroup = PrimaryGroupImpl.create(primaryGroupEntity);
                  } catch (Exception e) {
                     log.error("Could not create primary group: " + groupMoId +
                               " for source VC event: " + event);
                     return;
                  }

                  final ReplicationError primaryReplicationError;
                  final String eventTypeId = event.getEventTypeId();
                  switch (eventTypeId) {
                     case "hbr.primary.NoConnectionToHbrServerEvent":
                        // The error carries the group moId, the group's name and VC's formatted
                        // event message. Its first argument is null.
                        primaryReplicationError = new ReplicationError(
                              null, groupMoId, ((GroupEntity) primaryGroup.getEntity()).getName(),
                              event.getFullFormattedMessage());
                        break;
                     case "hbr.primary.ConnectionRestoredToHbrServerEvent":
                        primaryReplicationError = null;
                        break;
                     case "hbr.primary.DeltaCompletedEvent":
                     case "hbr.primary.FSQuiescedDeltaCompletedEvent":
                     case "hbr.primary.AppQuiescedDeltaCompletedEvent":
                     case "hbr.primary.UnquiescedDeltaCompletedEvent":
                        primaryReplicationError = null;
                        break;
                     default:
                        log.error("Unrecognized event type for event: " + event);
                        return;
                  }

                  try {
                     // An InvalidState from the group is only logged. The event still counts as
                     // finished.
                     primaryGroup.onPrimaryReplicationError(primaryReplicationError);
                  } catch (InvalidState invalidState) {
                     log.error("Could not update primary group: " + groupMoId +
                               " for source VC event: " + event);
                  }
               },
               reconfigureExecutor
            )
            .thenAccept(r -> log.debug("Finished processing event: " + getEventLabel(event)))
            .whenComplete((r, e) -> {
               // whenComplete runs on success and on failure alike, so the counter always comes
               // back down once the locked work ends.
               numNotProcessedEvents.decrementAndGet();
            }
         );
      } catch (Exception e) {
         // Catches failures before the work is queued, such as the repository lookup, so the page
         // keeps going.
         log.error("Error while processing event: " + event, e);
      }
   }


   @Transactional(readOnly = true)
   private PrimaryGroupEntity findPrimaryGroupEntity(String vmMoId) {
      return primaryVirtualMachineRepository.findGroupEntityFor(vmMoId);
   }

   private String getEventLabel(EventEx event) {
      // Builds labels such as "[42] hbr.primary.DeltaCompletedEvent" from the event key and type
      // id, for logs and lock names.
      return "[" + event.getKey() + "] " + event.getEventTypeId();
   }

}
