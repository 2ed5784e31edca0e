/*
 * Base for events about a single VM, holding the VM id and the server id on top of AbstractEvent's
 * common fields. Subclasses supply the source type and their own payload field. They build their
 * text form by calling toString(StringBuilder) here, then adding their own field and the closing
 * bracket.
 */
package com.vmware.hms.event.group;

import com.vmware.hms.event.AbstractEvent;

public abstract class VmUpdatedEvent extends AbstractEvent<String> {

    private static final long serialVersionUID = 1L;
    private String vcVmId;
    private String vcVmServerId;

    @Deprecated
    VmUpdatedEvent() {
        super();
    }

    public VmUpdatedEvent(String sourceType,
            String sourceId,
            Long sourceVersion,
            String destinationSiteId,
            String destinationEventPartitionId,
            String vcVmId,
            String vcVmServerId) {
        // Passes null for AbstractEvent's fourth argument, so every VM event shares that value.
        super(sourceType,
                sourceId,
                sourceVersion,
                null,
                destinationSiteId,
                destinationEventPartitionId);
        this.vcVmId = vcVmId;
        this.vcVmServerId = vcVmServerId;
    }

    public String getVcVmId() {
        return vcVmId;
    }

    public String getVcVmServerId() {
        return vcVmServerId;
    }

    @Override
    protected String toString(StringBuilder sb) {
        super.toString(sb);
        sb.append("; ");
        sb.append("vcVmId: ").append(vcVmId);
        sb.append("; ");
        sb.append("vcVmServerId: ").append(vcVmServerId);
        // Returns the text so far, but the subclasses shown ignore the return value and keep
        // appending to the same builder.
        return sb.toString();
    }
}
