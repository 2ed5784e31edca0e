/*
 * Builds AsyncEventLogService objects that reach a remote site's event log manager over VMOMI.
 * getRemoteEventLogService resolves the site id to an HmsServer through the autowired registry and
 * takes its admin view. It then creates an EventLogManager stub from the connection's
 * ServiceInstanceContent, and throws a RuntimeException naming the first missing link in that
 * chain. The returned adapter turns outgoing entities into EventLog arrays. It wraps each caller's
 * FutureHandler in a VmomiBlockingFutureAdapter, so remote results and faults reach the caller as
 * internal types. serverRegistry must be injected before the first call.
 */
package com.vmware.hms.vmomifacade;

import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.eventlog.AsyncEventLogService;
import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.ObsoleteSequenceException;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.eventlog.RemoteEventLogServiceFactory;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.util.FutureHandler;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.binding.hms.EventLogManager.EventLog;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory class for AsyncEventLogService.
 */
public class RemoteEventLogServiceFactoryImpl implements RemoteEventLogServiceFactory {
   /**
    * Completes pollEvents calls: turns each received EventLog into an IncomingEventLogEntity
    * stamped with the alias given at construction, and maps ObsoleteSequenceFault to
    * ObsoleteSequenceException.
    */
   private static class FutureAdapter
         extends VmomiBlockingFutureAdapter<EventLog[], List<IncomingEventLogEntity>> {

      /**
       * Written into every converted entity as its site; pollEvents passes a partition-qualified
       * alias when a partition id is given.
       */
      private final String remoteSiteId;

      public FutureAdapter(final FutureHandler<List<IncomingEventLogEntity>> futureHandler,
            final String remoteSiteId) {
         super(futureHandler);
         this.remoteSiteId = remoteSiteId;
      }

      @Override
      protected List<IncomingEventLogEntity> convertVmomiTypeToInternalType(
         final EventLog[] object) {

         // A null array from the remote side reaches the handler as a null list, not an empty one,
         // so handlers must accept null.
         if (object == null) {
            return null;
         }

         final int eventLogsCount = object.length;
         final List<IncomingEventLogEntity> result = new ArrayList<>(eventLogsCount);
         for (int i = 0; i < eventLogsCount; i++) {
            final EventLog eventLog = object[i];
            // The argument order differs from the getter order: the remote site id goes third,
            // between source version and source type. Each array element is dereferenced, so none
            // may be null.
            final IncomingEventLogEntity incomingEventLog = new IncomingEventLogEntity(
                  eventLog.getSourceId(),
                  eventLog.getSourceVersion(),
                  this.remoteSiteId,
                  eventLog.getSourceType(),
                  eventLog.getSequenceNumber(),
                  eventLog.getTimestamp(),
                  eventLog.getEventBlob());

            result.add(incomingEventLog);
         }

         return result;
      }

      @Override
      protected Exception convertException(final Exception vmomiException) {

         // Carries over the oldest sequence number the remote log still holds, so the caller can
         // resume polling from there instead of from a discarded position.
         if (vmomiException instanceof ObsoleteSequenceFault) {
            ObsoleteSequenceFault osf = (ObsoleteSequenceFault)vmomiException;
            return new ObsoleteSequenceException(osf.getMessage(), osf.getOldestEventLogSequence());
         }

         // Every other fault reaches the handler unchanged.
         return vmomiException;
      }
   }


   private static Logger logger =
         LoggerFactory.getLogger(RemoteEventLogServiceFactoryImpl.class.getName());

   @Autowired
   private ServerRegistryHms serverRegistry;


   /**
    * adminView chooses between the server's admin and user views; getRemoteEventLogService always
    * asks for the admin view.
    */
   private HmsServerView getRemoteHmsView(final String siteId, final boolean adminView) {

      HmsServer hms;
      // A siteId that is not a UUID makes UUID.fromString throw; that failure and any registry
      // failure become the same IllegalStateException, without the original cause attached.
      try {
         hms = this.serverRegistry.getHmsServer(UUID.fromString(siteId));
      } catch (Exception e) {
         throw new IllegalStateException(
               "Cannot obtain connection to remote site with id=" + siteId);
      }

      if (logger.isDebugEnabled()) {
         logger.debug("HmsServer: " + hms);
      }

      return adminView ? hms.getAdminView() : hms.getUserView();
   }


   /** {@inheritDoc} */
   @Override
   public AsyncEventLogService getRemoteEventLogService(final String siteId) {
      // Stays null unless every step of the chain succeeds; reason records which step failed so
      // the exception message can name it.
      EventLogManager eventLogManager = null;

      HmsServerView hmsView = getRemoteHmsView(siteId, true);
      String reason = null;
      if (hmsView != null) {
         com.vmware.hms.net.HmsConnectionContext cc =
               (com.vmware.hms.net.HmsConnectionContext)hmsView.getConnectionContext();
         if (cc != null) {
            ServiceInstanceContent sic = cc.getSic();
            if (sic != null) {
               // The stub targets the managed object reference that the remote service instance
               // content publishes for its event log manager.
               eventLogManager =
                  (EventLogManager)hmsView.createStub(EventLogManager.class,
                        sic.getEventLogManager());
            } else {
               reason = "ServiceInstanceContent is null";
            }
         } else {
            reason = "ConnectionContext is null";
         }
      } else {
         reason = "hmsView is null";
      }

      if (eventLogManager != null) {
         return new AsyncEventLogServiceAdapter(eventLogManager, siteId);
      } else {
         // For example, a null ConnectionContext yields "Unable to access EventLogManager of site
         // <siteId>(ConnectionContext is null)", with no space before the parenthesis.
         throw new RuntimeException("Unable to access EventLogManager of site " +
               siteId + "(" + reason + ")");
      }
   }

   /**
    * Vmomi implementation of AsyncEventLogService.
    */
   static class AsyncEventLogServiceAdapter implements AsyncEventLogService {
      /**
       * Stub for the remote site's manager; every call below is forwarded to it asynchronously.
       */
      private final EventLogManager eventLogManager;
      /**
       * The plain site id; pollEvents may qualify it with a partition before tagging entities.
       */
      private final String remoteSiteId;


      public AsyncEventLogServiceAdapter(
         final EventLogManager eventLogManager,
         final String remoteSiteId) {
         this.eventLogManager = eventLogManager;
         this.remoteSiteId = remoteSiteId;
      }

      @Override
      public void pollEvents(
         final String callingSiteUuid, final String eventPartitionId,
         final long startSequenceNumber, final int maxSize, final long timeout,
         final boolean obsoleteSequenceCheck,
         final FutureHandler<List<IncomingEventLogEntity>> future) {

         // With a partition, entities are tagged with the alias
         // AbstractEvent.createDestinationSiteAlias builds from site and partition. Without one,
         // they carry the plain site id, so entities from different partitions of one site can be
         // told apart.
         final String siteAlias = (eventPartitionId != null) ?
            AbstractEvent.createDestinationSiteAlias(remoteSiteId, eventPartitionId) :
               remoteSiteId;
         // The call returns at once; results reach future later through the FutureAdapter
         // conversion.
         Future<EventLog[]> f = new FutureAdapter(future, siteAlias);
         this.eventLogManager.pollEvents(callingSiteUuid, eventPartitionId, startSequenceNumber,
            maxSize, timeout, obsoleteSequenceCheck, f);
      }


      @Override
      public void pushEvents(
         final String callingSiteUuid, final String eventPartitionId,
         final OutgoingEventLogEntity[] eventLogs, final boolean obsoleteSequenceDetected,
         final FutureHandler<Void> future) {

         // eventLogs must be non-null. Each entity's sequence number, timestamp and source version
         // are unboxed with longValue, so none of them may be null.
         final int eventLogsCount = eventLogs.length;
         EventLog[] events = new EventLog[eventLogsCount];
         for (int i = 0; i < eventLogsCount; i++) {
            final OutgoingEventLogEntity eventLog = eventLogs[i];
            EventLog event = new EventLog(
                  eventLog.getSequenceNumber().longValue(),
                  eventLog.getTimestamp().longValue(),
                  eventLog.getSourceType(),
                  eventLog.getSourceId(),
                  eventLog.getSourceVersion().longValue(),
                  eventLog.getEvent());

            events[i] = event;
         }

         // The anonymous adapter passes no value, since the call returns nothing. Faults use the
         // default conversion and reach the handler unchanged, so an ObsoleteSequenceFault is not
         // mapped here.
         this.eventLogManager.pushEvents(callingSiteUuid, eventPartitionId, events,
            obsoleteSequenceDetected,
            new VmomiBlockingFutureAdapter<Void, Void>(future) {
               @Override
               protected Void convertVmomiTypeToInternalType(final Void object) {
                  // NO-OP
                  return null;
               }});
      }

      @Override
      public void getMaxKnownEventLogSequenceNumber(
         final String callingSiteUuid, final String eventPartitionId,
         final FutureHandler<Long> future) {

         // The remote Long is passed through as is, including a null value.
         this.eventLogManager.getMaxKnownEventLogSequenceNumber(callingSiteUuid, eventPartitionId,
            new VmomiBlockingFutureAdapter<Long, Long>(future) {
               @Override
               protected Long convertVmomiTypeToInternalType(final Long object) {
                  return object;
               }});
      }
   }
}
