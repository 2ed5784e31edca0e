/*
 * Forwards a group replication error to the primary group it concerns, running the update
 * asynchronously under a lock keyed by that group's id. The id is built from the event's source
 * id, source site and destination site. A group that no longer exists is logged at debug level and
 * otherwise ignored.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.GroupReplicationErrorEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupReplicationErrorEventHandler extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<GroupReplicationErrorEvent>{
   private static final Logger LOG = LoggerFactory.getLogger(GroupReplicationErrorEventHandler.class);

   private void processEventLocked(final GroupReplicationErrorEvent event, final String groupId){
      // UUID.fromString throws IllegalArgumentException if the destination site id is not a valid
      // UUID string.
      PrimaryGroupImpl primaryGroup = PrimaryGroupImpl.create(groupId, UUID.fromString(event.getDestinationSiteId()));
      try{
         primaryGroup.replicationErrorChanged(event.getError());
      }catch (ManagedObjectNotFound oe){
         LOG.debug("handle "+event+" : rejected : "+PrimaryGroupEntity.class.getSimpleName()+"["+groupId+"] not found.");
      }
      if (LOG.isDebugEnabled()) LOG.debug("handle "+event+" : end");
   }


   @Override
   public CompletableFuture<Void> handleEvent(GroupReplicationErrorEvent event) {
      if (LOG.isDebugEnabled()) LOG.debug("handle "+event+" : begin");
      final String groupId = GroupMoRef.makePrimaryGroupMoId(event.getSourceId(), event.getSourceSiteId(), event.getDestinationSiteId());
      // Apply the replication error to the group guarded by the replication lock:
      return asyncExecuteLocked(groupId,
         () -> {
            processEventLocked(event, groupId);
         }
      );
   }
}
