/*
 * Delivers the outgoing event-log entries addressed to one target site, reading them in a
 * read-only transaction through the repository inherited from EventSite. The constructor passes
 * the logger and both UUIDs to EventSite, with null as the last argument.
 */
package com.vmware.hms.eventlog.delivery;

import com.vmware.hms.eventlog.OutgoingEventLogEntity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class HmsEventSite extends EventSite {
   private final static Logger LOG = LoggerFactory.getLogger(HmsEventSite.class);

   public HmsEventSite(String hmsUUID, String thisSiteUuid) {
      super(LOG, thisSiteUuid, hmsUUID, null);
   }

   @Transactional(readOnly=true)
	protected List<OutgoingEventLogEntity> findOutgoingEventLogs(
	      long startSequenceNumber, int maxSize) {
	   // Returns up to maxSize entries for targetSiteUUID, starting at startSequenceNumber, as the
	   // repository query defines them.
	   return outgoingEventLogRepository.findEventLogsBySite(targetSiteUUID,
	         startSequenceNumber, maxSize);
	}

   @Override
   public String toString() {
      return HmsEventSite.class.getSimpleName() + "-" + targetSiteUUID + "@" +
            hashCode();
   }
}
