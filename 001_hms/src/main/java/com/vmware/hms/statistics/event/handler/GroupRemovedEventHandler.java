/*
 * Reacts to a replication group being removed on the peer side by putting the local counterpart
 * group into error and by cleaning up statistics. handleEvent dispatches on the event's source
 * type. A primary-group removal may first lower the RPO violation count and delete the VM's
 * transferred-bytes data, and may then mark the local secondary group as failed. A secondary-group
 * removal marks the local primary group as failed, updates its status and tries to disable
 * replication. Both group updates run through asyncExecuteLocked, and the returned future reflects
 * that work.
 */
package com.vmware.hms.statistics.event.handler;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupRemovedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.table.TransferredBytes;
import com.vmware.hms.statistics.state.RpoViolationTracker;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.RemotePrimaryGroupRemovedFault;
import com.vmware.vim.binding.hms.fault.RemoteSecondaryGroupRemovedFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.vim.fault.InvalidState;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GroupRemovedEventHandler extends AbstractAsyncEventHandlerMixin implements AsyncEventHandler<GroupRemovedEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(GroupRemovedEventHandler.class);

    @Autowired
    private DatabaseConfig config;

    @Autowired
    private RpoViolationTracker rpoViolationTracker;

    @Autowired
    private GroupFactory groupFactory;

    @Override
    public CompletableFuture<Void> handleEvent(GroupRemovedEvent event) {

        if (EventSourceTypes.PrimaryGroupEntity.name().equals(event.getSourceType())) {
            final boolean isRoboGroup = GroupMoRef.isRoboGroupId(event.getSourceId());
            final boolean sourceSiteEqualsDestinationSite = event.getSourceSiteId().equals(event.getDestinationSiteId());

            // Robo groups take both paths. For other groups, equal source and destination sites
            // means only the statistics are updated, while different sites means only the
            // secondary group is changed.
            if (isRoboGroup || sourceSiteEqualsDestinationSite) {
                updateStatistics(event);
            }

            if(isRoboGroup || !sourceSiteEqualsDestinationSite) {
                return handlePrimaryGroupRemoved(event);
            }
        }
        else if (EventSourceTypes.SecondaryGroupEntity.name().equals(event.getSourceType())) {
            return handleSecondaryGroupRemoved(event);
        }

        // Unknown source types end here with an already completed future. So do same-site,
        // non-robo primary removals once their statistics are updated.
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> handlePrimaryGroupRemoved(GroupRemovedEvent event) {
        final String groupId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
        // The remote group id is used both in the operation label and as the lock key. A group
        // that is not found is only logged, so the future completes normally.
        return asyncExecuteLocked("GroupRemovedEventHandler.handlePrimaryGroupRemoved(" + groupId + ")", groupId, () -> {
            try {
                final SecondaryGroupImpl<?, ?> group = groupFactory.loadSecondaryGroup(groupId);
                if (group == null) {
                    LOG.warn("SecondaryGroup[" + groupId + "] not found - ignore " + event);
                    return;
                }
                final RemotePrimaryGroupRemovedFault error = new RemotePrimaryGroupRemovedFault(
                        "Replication on the source site has been force-stopped.",
                        group.getEntity().getName());
                // The error state carries the event's source version, so the change is versioned
                // against the peer's state.
                group.remoteSetConfigurationStateLocked(
                        new Group.VersionedConfigurationState(Group.CommonInfo.ConfigurationState.error.name(), event.getSourceVersion()),
                        error
                );
            } catch (InvalidState e) {
                // InvalidState is a checked exception, so it is rethrown wrapped in an unchecked
                // one.
                throw new RuntimeException(e);
            }
        });
    }

    private CompletableFuture<Void> handleSecondaryGroupRemoved(GroupRemovedEvent event) {
        final String groupId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
        return asyncExecuteLocked("GroupRemovedEventHandler.handleSecondaryGroupRemoved(" + groupId + ")", groupId, () -> {
            try {
                final PrimaryGroupImpl<?> group = groupFactory.loadPrimaryGroup(groupId);
                if (group == null) {
                    LOG.warn("PrimaryGroup[" + groupId + "] not found - ignore " + event);
                    return;
                }
                final RemoteSecondaryGroupRemovedFault error = new RemoteSecondaryGroupRemovedFault(
                        "Replication on the target site has been force-stopped.",
                        group.getEntity().getName());
                // Unlike the secondary-group path, this configuration change takes no source
                // version. The version is applied with the status change below.
                group.setConfigurationStateAndErrorTx(
                        Group.CommonInfo.ConfigurationState.error,
                        error);

                Group.Status newStatus;
                try {
                    // A group that is already recovered keeps the status recovered, and any other
                    // group gets the status error. Both are stamped with the event's source
                    // version.
                    group.checkNotRecovered();
                    newStatus = Group.Status.error;
                } catch (AlreadyRecoveredFault ex) {
                    // group is already recovered - keep it recovered
                    LOG.info("Group already recovered. Keep group status.");
                    newStatus = Group.Status.recovered;
                }
                group.secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus, event.getSourceVersion()));

                try {
                    // Disabling replication is best effort. A failure is only logged, and the
                    // configuration and status changes above stay in place.
                    group.disableReplicationAfterSecondaryGroupRemoved();
                } catch (Exception e) {
                    LOG.error("Cannot disable replication for an orphaned replication group", e);
                }
            } catch (InvalidState e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void updateStatistics(GroupRemovedEvent event) {
        // The count is lowered only when the event says the group was in violation, because
        // onGroupInRpoViolationStateDeleted always subtracts one.
        if (event.isInRpoViolation()) {
            rpoViolationTracker.onGroupInRpoViolationStateDeleted();
        }

        // A new table object is built from the injected config for each event, and delete is keyed
        // by getVmVcMoid.
        TransferredBytes transferredBytesTable = new TransferredBytes(config);
        transferredBytesTable.delete(event.getVmVcMoid());
    }
}
