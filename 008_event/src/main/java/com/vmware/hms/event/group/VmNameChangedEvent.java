/*
 * Reports a VM's new name in a VM-update event whose source type is always PrimaryGroupEntity; the
 * VM is identified by vcVmId and vcVmServerId, which the parent holds.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;

@JsonTypeName(value = "VmNameChangedEvent")
public class VmNameChangedEvent extends VmUpdatedEvent {
    private String vmName;
    private static final long serialVersionUID = 1L;
    
    @Deprecated
    public VmNameChangedEvent() {
        super();
    }
    
    public VmNameChangedEvent(String sourceId, Long sourceVersion, String destinationSiteId, String destinationEventPartitionId, String vcVmId,
            String vcVmServerId, String vmName) {
        // The parent constructor takes the source type first, ahead of sourceId, unlike this
        // constructor's own argument order.
        super(EventSourceTypes.PrimaryGroupEntity.name(), sourceId, sourceVersion, destinationSiteId, destinationEventPartitionId, vcVmId, vcVmServerId);
        this.vmName = vmName;
    }

    public String getVmName() {
        return vmName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(VmNameChangedEvent.class.getSimpleName());
        // The parent appends the VM ids to the shared builder before the name is added.
        super.toString(sb);
        sb.append("; ");
        sb.append("vmName: ").append(vmName);
        sb.append(']');
        return sb.toString();
    }
}
