/*
 * Sets up the Jackson-based event binding and converts timeout events to and from JSON strings.
 * The constructor registers every built-in event class, then any classes the caller passes, as
 * named subtypes on the inherited mapper. The two timeout methods then convert TimeoutEvent
 * objects with that same mapper. Registration has to finish in the constructor before either
 * method runs, because reading text back as the base TimeoutEvent type needs the mapping from type
 * name to class. Failures in either direction are rethrown unchecked, and successful conversions
 * are logged at trace level.
 */
package com.vmware.hms.event.support;

import com.vmware.hms.event.DatastoreAddedEvent;
import com.vmware.hms.event.DatastoreRemovedEvent;
import com.vmware.hms.event.GroupRemovedEvent;
import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.event.RequestInternalSyncEvent;
import com.vmware.hms.event.SecondaryDatastoreAddedEvent;
import com.vmware.hms.event.SecondaryDatastoreRemovedEvent;
import com.vmware.hms.event.SecondaryGroupDatastoreUpdatedEvent;
import com.vmware.hms.event.SecondaryGroupLatestInstanceUpdatedEvent;
import com.vmware.hms.event.TaskCompletedEvent;
import com.vmware.hms.event.group.GroupReplicationErrorEvent;
import com.vmware.hms.event.group.HbrServerChangedEvent;
import com.vmware.hms.event.group.PrimaryGroupConfigurationStateUpdatedEvent;
import com.vmware.hms.event.group.PrimaryGroupPausedEvent;
import com.vmware.hms.event.group.PrimaryGroupPrimaryReplicationErrorUpdatedEvent;
import com.vmware.hms.event.group.PrimaryGroupResumedEvent;
import com.vmware.hms.event.group.PrimaryGroupSyncProgressUpdatedEvent;
import com.vmware.hms.event.group.RecoveryVmPreparedEvent;
import com.vmware.hms.event.group.RpoViolationChangedEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent2;
import com.vmware.hms.event.group.SecondaryGroupRecoveryStateChangedEvent;
import com.vmware.hms.event.group.SecondaryGroupReplicationStateUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupStatusUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupTestRecoveryStateChangedEvent;
import com.vmware.hms.event.group.VmNameChangedEvent;
import com.vmware.hms.event.group.VmPowerStateChangedEvent;
import com.vmware.hms.event.group.VmVirtualHardwareVersionChangedEvent;
import com.vmware.hms.event.hbr.BrokerManagerAddressChangedEvent;
import com.vmware.hms.event.hbr.BrokerManagerCertificateChangedEvent;
import com.vmware.hms.event.hbr.VrServerCertificateChangedEvent;
import com.vmware.hms.event.hbr.VrServerConnectionStatusChangedEvent;
import com.vmware.hms.event.hbr.VrServerConnectionStatusRequestEvent;
import com.vmware.hms.event.hbr.VrServerReplicationAddressChangedEvent;
import com.vmware.hms.event.host.HostAddedEvent;
import com.vmware.hms.event.host.HostRemovedEvent;
import com.vmware.hms.event.host.HostUpdatedEvent;
import com.vmware.hms.event.sdrs.MoveGroupEvent;
import com.vmware.hms.event.site.SiteNameChangedEvent;
import com.vmware.hms.event.timeout.RecoverJobTimeoutEvent;
import com.vmware.hms.event.timeout.RetryRpoViolationReportingUpdateTimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventBinding;
import com.vmware.hms.eventlog.AbstractJacksonEventBinding;

import java.util.Map;

/**
 * String is the serialized form used for timeout events.
 */
public class JacksonEventBinding extends AbstractJacksonEventBinding implements TimeoutEventBinding<String> {

   /**
    * Registers only the built-in event classes, with no mix-ins, no alias map and an empty
    * subtypes array.
    */
   public JacksonEventBinding() {
      this(null, null);
   }

   /**
    * Same as the full constructor without mix-in annotations; the empty varargs adds no pluggable
    * types.
    */
   public JacksonEventBinding(Map<String, String> classNameToAliasMap) {
      this(null, classNameToAliasMap);
   }

   /**
    * mixInAnnotations and classNameToAliasMap go to the superclass unchanged; subtypes are extra
    * event classes, registered after the built-in list, and may be left out.
    */
   public JacksonEventBinding(Map<Class<?>, Class<?>> mixInAnnotations, Map<String, String> classNameToAliasMap,
      Class<?>... subtypes) {

      // super runs first, as Java requires, and the mapper field used in every registration below
      // is inherited from it.
      super(mixInAnnotations, classNameToAliasMap);

      /*
       * This list of event types is part of the HMS contract.
       * NOTE: DO NOT change or rename any event type name.
       * - Changing event names may create incompatibilities between nodes
       */

      // Site
      mapper.registerSubtypes(new Class[] { SiteNameChangedEvent.class });

      // Datastore
      mapper.registerSubtypes(new Class[] { DatastoreAddedEvent.class });
      // Each call adds one class; the mapper takes its type name from the class's @JsonTypeName
      // where present, for example "SiteNameChangedEvent", and uses that name to pick the class
      // again when reading.
      mapper.registerSubtypes(new Class[] { DatastoreRemovedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryDatastoreAddedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryDatastoreRemovedEvent.class });

      // Protection Group
      mapper.registerSubtypes(new Class[] { GroupUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupStatusUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupReplicationStateUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupDatastoreUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupLatestInstanceUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { RpoViolationChangedEvent.class });
      mapper.registerSubtypes(new Class[] { VmNameChangedEvent.class });
      mapper.registerSubtypes(new Class[] { VmPowerStateChangedEvent.class });
      mapper.registerSubtypes(new Class[] { VmVirtualHardwareVersionChangedEvent.class });
      mapper.registerSubtypes(new Class[] { GroupReplicationErrorEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupConfigurationErrorEvent.class });
      // SecondaryGroupConfigurationErrorEvent and SecondaryGroupConfigurationErrorEvent2 are
      // separate classes, and each needs its own registration to be resolvable.
      mapper.registerSubtypes(new Class[] { SecondaryGroupConfigurationErrorEvent2.class });
      mapper.registerSubtypes(new Class[] { PrimaryGroupConfigurationStateUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupTestRecoveryStateChangedEvent.class });
      mapper.registerSubtypes(new Class[] { SecondaryGroupRecoveryStateChangedEvent.class });
      mapper.registerSubtypes(new Class[] { TaskCompletedEvent.class });
      mapper.registerSubtypes(new Class[] { RequestInternalSyncEvent.class });
      mapper.registerSubtypes(new Class[] { HbrServerChangedEvent.class });
      mapper.registerSubtypes(new Class[] { MoveGroupEvent.class });
      mapper.registerSubtypes(new Class[] { GroupRemovedEvent.class });

      // HBR
      mapper.registerSubtypes(new Class[] { VrServerConnectionStatusChangedEvent.class });
      // A class left out of these calls can still be written, but its type name cannot be mapped
      // back to a class on reading.
      mapper.registerSubtypes(new Class[] { VrServerConnectionStatusRequestEvent.class });

      // Primary PG
      mapper.registerSubtypes(new Class[] { PrimaryGroupSyncProgressUpdatedEvent.class });

      // Timeout events
      mapper.registerSubtypes(new Class[] { RecoverJobTimeoutEvent.class });
      mapper.registerSubtypes(new Class[] { PrimaryGroupPausedEvent.class });
      mapper.registerSubtypes(new Class[] { PrimaryGroupResumedEvent.class });
      mapper.registerSubtypes(new Class[] { RetryRpoViolationReportingUpdateTimeoutEvent.class });

      mapper.registerSubtypes(new Class[] { RecoveryVmPreparedEvent.class });

      // Hosts
      mapper.registerSubtypes(new Class[] { HostAddedEvent.class });
      mapper.registerSubtypes(new Class[] { HostUpdatedEvent.class });
      mapper.registerSubtypes(new Class[] { HostRemovedEvent.class });

      mapper.registerSubtypes(new Class[] { VrServerCertificateChangedEvent.class });
      mapper.registerSubtypes(new Class[] { VrServerReplicationAddressChangedEvent.class });
      mapper.registerSubtypes(new Class[] { PrimaryGroupPrimaryReplicationErrorUpdatedEvent.class });

      //BrokerManager
      mapper.registerSubtypes(new Class[] { BrokerManagerCertificateChangedEvent.class });
      // The built-in list ends here; subtypes passed by the caller are registered after it.
      mapper.registerSubtypes(new Class[] { BrokerManagerAddressChangedEvent.class });

      // Pluggable types
      mapper.registerSubtypes(subtypes);
   }

   /**
    * Uses the same mapper the constructor filled, so every registered subtype applies here.
    */
   @Override
   public String serializeTimeoutEvent(TimeoutEvent timeoutEvent) {
      try {
         // Jackson writes the runtime object, so a subclass such as RecoverJobTimeoutEvent has its
         // own annotated fields included.
         String serializedEvent = mapper.writeValueAsString(timeoutEvent);

         // The guard keeps the string concatenation, and the toString calls inside it, from
         // running unless trace logging is on.
         if (logger.isTraceEnabled()) {
            logger.trace("TimeoutEvent: " + timeoutEvent +
                         " serialized to " + serializedEvent);
         }

         return serializedEvent;
      }
      catch (Exception e) {
         // Any failure, checked or not, is rethrown as an unchecked RuntimeException that carries
         // the event's toString, so callers need no catch block.
         throw new RuntimeException("Unable to serialize TimeoutEvent: " + timeoutEvent, e);
      }
   }

   @Override
   public TimeoutEvent deserializeTimeoutEvent(String timeoutEvent) {
      try {
         // Reads into the base TimeoutEvent type; the registered subtypes are what let a type name
         // in the text, such as "RecoverJobTimeoutEvent", resolve to its subclass.
         TimeoutEvent event = mapper.readValue(timeoutEvent, TimeoutEvent.class);

         // Logs the raw input next to the resulting object, again only when trace logging is
         // enabled.
         if (logger.isTraceEnabled()) {
            logger.trace("TimeoutEvent: " + timeoutEvent +
                         " deserialized to " + event);
         }

         return event;
      }
      catch (Exception e) {
         // The line break puts the raw input on its own line in the message, and the full input is
         // kept so that unreadable text can be inspected.
         throw new RuntimeException("Unable to deserialize TimeoutEvent: " + "\r\n" + timeoutEvent, e);
      }
   }
}
