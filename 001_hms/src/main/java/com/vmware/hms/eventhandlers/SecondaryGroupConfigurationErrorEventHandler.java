/*
 * Reacts to a secondary site's report of its group configuration state by updating the matching
 * primary group. handleEvent maps the event's group moid to the primary group id and queues
 * handleGroupLocked through the inherited asyncExecuteLocked, keyed by that id. The locked step
 * loads the group, turns the reported status into a configuration state, and passes that state and
 * the error text to the injected SecondaryGroupConfigurationErrorEvent2Handler.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;

import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class SecondaryGroupConfigurationErrorEventHandler extends AbstractAsyncEventHandlerMixin
        implements AsyncEventHandler<SecondaryGroupConfigurationErrorEvent> {

    @Autowired
    private PrimaryGroupRepository groupRepository;

    @Autowired
    private SecondaryGroupConfigurationErrorEvent2Handler secondaryGroupConfigurationErrorEvent2Handler;

    @Override
    public CompletableFuture<Void> handleEvent(SecondaryGroupConfigurationErrorEvent event) {
        log.info("Handling event: " + event);
        final String primaryGroupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
        // The same converted id serves as both the lock key and the repository lookup key, and the
        // returned future is whatever the mixin produces.
        return asyncExecuteLocked(primaryGroupMoId, () -> handleGroupLocked(primaryGroupMoId, event));
    }

    @Transactional
    private void handleGroupLocked(String primaryGroupMoId, SecondaryGroupConfigurationErrorEvent event) {
        // A missing group is only logged, and the event is dropped without error.
        PrimaryGroupEntity groupEntity = groupRepository.find(primaryGroupMoId);
        if (groupEntity == null) {
            log.info("Group '" + primaryGroupMoId + "' not found");
            return;

        }

        // valueOf throws IllegalArgumentException for a status name that is not a Group.Status
        // constant, so such an event fails before any state is chosen.
        Group.Status secondaryStatus = Group.Status.valueOf(event.getGroupStatus());
        Group.CommonInfo.ConfigurationState secondaryConfigState = null;
        switch (secondaryStatus) {
            case OK:
                secondaryConfigState = Group.CommonInfo.ConfigurationState.ok;
                break;
            case error:
                secondaryConfigState = Group.CommonInfo.ConfigurationState.error;
                break;
            // Any status other than OK or error leaves the state null, so the check below forwards
            // nothing.
            default:
                break;
        }

        if (secondaryConfigState != null) {
            secondaryGroupConfigurationErrorEvent2Handler
                    .processUpdateFromSecondary(groupEntity, secondaryConfigState, event.getConfigError());
        }
    }

}
