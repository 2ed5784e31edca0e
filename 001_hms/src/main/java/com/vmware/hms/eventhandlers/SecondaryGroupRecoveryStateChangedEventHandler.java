/*
 * Applies a recovery state change reported by the secondary site to the primary group and then
 * tells registered state listeners about it. handleEvent resolves the group id and the new state
 * up front and runs processEvent under a LocksManager lock on the incomingEventHandlerThreadPool
 * executor. Listeners are notified once that work finishes.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.SecondaryGroupRecoveryStateChangedEvent;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.statelistener.StateListenerRegistry;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Slf4j
public class SecondaryGroupRecoveryStateChangedEventHandler extends StateListenerRegistry<Group.Recovery.RecoveryState> implements AsyncEventHandler<SecondaryGroupRecoveryStateChangedEvent> {

    @Autowired
    private LocksManager lockManager;

    @Autowired
    @Qualifier("incomingEventHandlerThreadPool")
    private ExecutorService executorService;

    private void processEvent(SecondaryGroupRecoveryStateChangedEvent event, String groupId, Group.Recovery.RecoveryState newState) {
        // UUID.fromString throws IllegalArgumentException for a malformed destination site id, and
        // this happens inside the locked task.
        PrimaryGroupImpl impl = PrimaryGroupImpl.create(groupId, UUID.fromString(event.getDestinationSiteId()));
        try {
            impl.secondaryGroupRecoveryStateChanged(newState, event.getRecoveryError());
        } catch (ManagedObjectNotFound e) {
            // A missing primary group is only logged at debug level; other exceptions are not
            // caught here.
            log.debug("handle " + event + " : rejected : " +
                    "PrimaryGroupEntity[" + impl._getRef().getValue() + "] not found.");
        }
    }

    @Override
    public CompletableFuture<Void> handleEvent(SecondaryGroupRecoveryStateChangedEvent event) {
        // Both the group id and the state are resolved on the caller thread before any lock, so an
        // unknown state name makes valueOf throw from handleEvent itself rather than through the
        // returned future.
        log.debug("handle " + event + " : begin");

        // Get local group id
        String groupId = GroupMoRef.toRemoteMoid(event.getGroupMoid());

        // Get the new recovery state
        Group.Recovery.RecoveryState newState = Group.Recovery.RecoveryState.valueOf(event.getRecoveryState());

        // The lock name embeds the group id, and the id is also passed separately as the lock's
        // key.
        final String lockName =
                "SecondaryGroupRecoveryStateChangedEventHandler.handleEvent(" +
                        groupId + ")";

        // whenComplete runs whether processEvent succeeded or threw, so listeners get the new
        // state even on failure, and the returned future keeps the original result or exception.
        return lockManager.asyncExecuteLocked(
                lockName,
                groupId,
                () -> processEvent(event, groupId, newState),
                executorService).whenComplete(((resource, err) -> {
                    // Notify the listeners
                    notifyListener(groupId, newState);
                    // Print the log
                    log.debug("handle " + event + " : end");
                })
        );
    }
}
