/*
 * Re-attempts a pause or resume of RPO violation reporting on a secondary group when a retry
 * timeout event arrives. It passes the group the event's operation id and the next retry number.
 * That number grows by one per event and becomes null once it would pass the limit. A group that
 * no longer exists is only logged. Any other failure is logged and rethrown unchecked.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.event.timeout.RetryRpoViolationReportingUpdateTimeoutEvent;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class RetryRpoViolationReportingUpdateTimeoutEventHandler implements
        ApplicationListener<RetryRpoViolationReportingUpdateTimeoutEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(RetryRpoViolationReportingUpdateTimeoutEventHandler.class);

    /**
     * Ceiling on retry numbers handed to the group; past it null is passed instead.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 20;

    @Autowired
    private GroupFactory groupFactory;

    @Override
    public void onApplicationEvent(RetryRpoViolationReportingUpdateTimeoutEvent event) {

        String id = event.getSecondaryGroupId();
        // normalize the group's managed object ID (moid) to its remote form
        id = GroupMoRef.toRemoteMoid(id);
        String operationId = event.getOperationId();
        // Example: an event carrying retry 19 passes 20, while one carrying 20 gives 21, which
        // exceeds the limit and is replaced by null.
        Integer nextRetryNumber = event.getRetryNumber() + 1;
        if (nextRetryNumber > MAX_NUMBER_OF_RETRIES) {
            nextRetryNumber = null;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("handle ").append(event).append(" : begin").toString());
        }

        try {
            // A group of another type fails the cast and is caught by the general handler below,
            // so it is logged and rethrown.
            SecondaryGroupImpl<?, ?> secondaryGroup
                = (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(id);

            if (event.isPause()) {
                Group.VersionedStatus result =
                        secondaryGroup.pauseRpoViolationReporting(operationId, true, nextRetryNumber);
                // A null result means the pause was not applied; the log gives the group being
                // already paused as the reason.
                if (null == result) {
                    LOG.debug(new StringBuilder("handle ").append(event)
                              .append(" : retry pause RPO violation reporting ignored")
                              .append(" (group already paused)")
                              .toString());
                }
            } else {
                // resume case
                Group.VersionedStatus result =
                        secondaryGroup.resumeRpoViolationReporting(operationId, true, nextRetryNumber);

                // A null result means the resume was not applied; the log gives the group being
                // already resumed as the reason.
                if (null == result) {
                    LOG.debug(new StringBuilder("handle ").append(event)
                              .append(" : retry resume RPO violation reporting ignored")
                              .append(" (group already resumed)")
                              .toString());
                }
            }
        } catch (ManagedObjectNotFound e) {
            // A missing group ends handling quietly, and this debug line is the only record of it.
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("handle ").append(event)
                          .append(" : rejected : ")
                          .append(SecondaryGroupEntity.class.getSimpleName())
                          .append("[").append(id).append("] not found.")
                          .toString());
            }
        } catch (Exception e) {
            // Wrapped unchecked because onApplicationEvent cannot declare checked exceptions.
            LOG.error(new StringBuilder("handle ").append(event).append("FAILED").toString(), e);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so every begin entry has a matching end entry.
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("handle ").append(event).append(" : end").toString());
            }
        }
    }

}
