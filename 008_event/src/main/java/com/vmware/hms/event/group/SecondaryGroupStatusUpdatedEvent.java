/*
 * Group-update event that reports a secondary group's new status, always tagged with the
 * SecondaryGroupEntity source type.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;

@JsonTypeName(value = "SecondaryGroupStatusUpdatedEvent")
public class SecondaryGroupStatusUpdatedEvent extends GroupUpdatedEvent {

    private static final long serialVersionUID = 1L;
    private String status;

    @Deprecated
    public SecondaryGroupStatusUpdatedEvent() {
        super();
    }

    /**
     * The groupStatus argument is stored as status, so Jackson sees it through getStatus under the
     * name status, not groupStatus.
     */
    public SecondaryGroupStatusUpdatedEvent(String groupMoid,
            Long groupVersion,
            String destinationSiteId,
            String destinationEventPartitionId,
            String groupStatus) {
        super(groupMoid,
                EventSourceTypes.SecondaryGroupEntity.name(),
                groupVersion,
                destinationSiteId,
                destinationEventPartitionId);
        this.status = groupStatus;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SecondaryGroupStatusUpdatedEvent.class.getSimpleName());
        // The parent's part goes into the same builder first; this class appends the status and
        // the closing bracket last.
        super.toString(sb);
        sb.append("; ");
        sb.append("status: ").append(status);
        sb.append(']');
        return sb.toString();
    }
}
