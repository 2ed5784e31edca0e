/*
 * Base for the event log manager object, identified by the fixed id eventlog-manager. It declares
 * the synchronous forms of the calls that RemoteEventLogServiceFactoryImpl makes asynchronously
 * through a stub, and each one throws NotImplemented until overridden.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class EventLogManagerBase extends ManagedObjectImpl implements EventLogManager {

   protected EventLogManagerBase() {
      super(new MoRef(EventLogManager.class, "eventlog-manager"));
   }

   public EventLog[] pollEvents(String callingSiteUuid, String eventPartitionId,
         long startSequenceNumber, int maxSize, long timeout, boolean obsoleteSequenceCheck)
         throws ObsoleteSequenceFault {
      // ObsoleteSequenceFault is the fault the remote client maps to ObsoleteSequenceException,
      // but this body throws only NotImplemented.
      throw new NotImplemented();
   }

   public void pushEvents(String callingSiteUuid, String eventPartitionId, EventLog[] events,
         boolean obsoleteSequenceDetected) {
      // No events are stored; the array and the obsolete-sequence flag are ignored.
      throw new NotImplemented();
   }

   public Long getMaxKnownEventLogSequenceNumber(String callingSiteUuid, String eventPartitionId) {
      // Throws rather than returning null, so a caller cannot read the fault as "no known
      // sequence".
      throw new NotImplemented();
   }
}
