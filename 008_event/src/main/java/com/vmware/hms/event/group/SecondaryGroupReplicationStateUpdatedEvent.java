/*
 * Group-update event for a secondary group that carries its new replication state as a plain
 * string.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;

@JsonTypeName(value = "SecondaryGroupReplicationStateUpdatedEvent")
public class SecondaryGroupReplicationStateUpdatedEvent extends GroupUpdatedEvent {

    private static final long serialVersionUID = 1L;
    private String replicationState;
    
    @Deprecated
    public SecondaryGroupReplicationStateUpdatedEvent() {
        super();
    }


    /**
     * The argument order differs from the sibling events: the replication state comes before the
     * partition id, and remoteSiteUuid is what the parent receives as its destination site id.
     * Since all three are Strings, the compiler will not catch swapped arguments.
     */
    public SecondaryGroupReplicationStateUpdatedEvent(String groupMoid,
            Long groupVersion,
            String remoteSiteUuid,
            String replicationState,
            String destinationEventPartitionId) {
        super(groupMoid,
                EventSourceTypes.SecondaryGroupEntity.name(),
                groupVersion,
                remoteSiteUuid,
                destinationEventPartitionId);
        this.replicationState = replicationState;
    }

    public String getReplicationState() {
        return replicationState;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SecondaryGroupReplicationStateUpdatedEvent.class.getSimpleName());

        // Hands the shared builder to the parent's toString(StringBuilder) before appending the
        // replication state and the closing bracket.
        super.toString(sb);
        sb.append("; ");
        sb.append("replicationState: ").append(replicationState);
        sb.append(']');
        return sb.toString();
    }
}
