/*
 * Reports a VM's new power state as a plain string in a VM-update event tagged with the
 * PrimaryGroupEntity source type.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;

@JsonTypeName(value = "VmPowerStateChangedEvent")
public class VmPowerStateChangedEvent extends VmUpdatedEvent {
    private static final long serialVersionUID = 1L;
    private String powerState;

    @Deprecated
    public VmPowerStateChangedEvent() {
        super();
    }

    public VmPowerStateChangedEvent(String sourceId,
                                    Long sourceVersion,
                                    String destinationSiteId,
                                    String destinationEventPartitionId,
                                    String vcVmId,
                                    String vcVmServerId,
                                    String powerState) {
        // The source type is fixed here, so callers pass only ids. sourceId and sourceVersion go
        // to the parent's source fields, while VmUpdatedEvent keeps vcVmId and vcVmServerId.
        super(EventSourceTypes.PrimaryGroupEntity.name(),
                sourceId,
                sourceVersion,
                destinationSiteId,
                destinationEventPartitionId,
                vcVmId,
                vcVmServerId);
        this.powerState = powerState;
    }

    public String getPowerState() {
        return powerState;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(VmPowerStateChangedEvent.class.getSimpleName());
        // VmUpdatedEvent.toString(StringBuilder) appends the VM ids to this builder and its return
        // value is unused here; the power state and the closing bracket come last.
        super.toString(sb);
        sb.append("; ");
        sb.append("powerState: ").append(powerState);
        sb.append(']');
        return sb.toString();
    }
}
