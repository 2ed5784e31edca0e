/*
 * Shared logic for pausing or resuming RPO violation reporting on a secondary group when its
 * primary group is paused or resumed. Subclasses call the protected handleEvent with a pause flag
 * and the event's operation ID. handleEvent maps the source ID to the remote MoID and hands off to
 * processEvent. processEvent loads the group through GroupFactory inside asyncExecuteLocked, keyed
 * by that MoID and given a description that names the concrete subclass.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class PrimaryGroupPauseResumeEventHandler extends AbstractAsyncEventHandlerMixin {

   private static final Logger LOG = LoggerFactory.getLogger(
      PrimaryGroupPauseResumeEventHandler.class);

   @Autowired
   private GroupFactory groupFactory;

   protected CompletableFuture<Void> handleEvent(
         GroupUpdatedEvent event,
         boolean pause,
         String operationId) {

      if (LOG.isDebugEnabled()) {
         LOG.debug("handle " + event + " : begin");
      }

      String primaryGroupMoId = event.getSourceId();
      String groupMoId = GroupMoRef.toRemoteMoid(primaryGroupMoId);

      // whenComplete only logs: the returned future still completes with the same result or error,
      // so failures still reach the caller.
      return processEvent(groupMoId, pause, operationId, event).whenComplete((result, err) -> {
         if (err != null) {
            LOG.error("handle " + event + "FAILED", err);
         }
         if (LOG.isDebugEnabled()) {
            LOG.debug("handle " + event + " : end");
         }
      });
   }

   private CompletableFuture<Void> processEvent(
         String groupMoId,
         boolean pause,
         String operationId,
         GroupUpdatedEvent event) {

      // getClass() returns the runtime subclass, so the description reads, for example,
      // PrimaryGroupPausedEventHandler.processEvent(<moid>).
      return asyncExecuteLocked(getClass().getSimpleName() + ".processEvent(" + groupMoId + ")",
                                groupMoId, () -> {

         SecondaryGroupImpl<?, ?> secondaryGroup =
            (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(groupMoId);

         // An unknown secondary group is not treated as an error: the event is logged and the
         // future completes with null.
         if (secondaryGroup == null) {
            LOG.warn(
               "SecondaryGroup[" + groupMoId + "] not found - ignore " + event);
            return null;
         }

         try {
            if (pause) {
               secondaryGroup.pauseRpoViolationReporting(operationId,
                                                         false,
                                                         Integer.valueOf(1));
            } else {
               secondaryGroup.resumeRpoViolationReporting(operationId,
                                                          false,
                                                          Integer.valueOf(1));
            }
         } catch (ManagedObjectNotFound ignored) {
            if (LOG.isDebugEnabled()) {
               LOG.debug("handle " + event + " : rejected : " +
                            "SecondaryGroupEntity[" + groupMoId + "] not found.");
            }
         }
         return null;
      });
   }
}
