/*
 * Reports a VM's virtual hardware version as a string in a VM-update event tagged with the
 * PrimaryGroupEntity source type.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;

@JsonTypeName(value = "VmVirtualHardwareVersionChangedEvent")
public class VmVirtualHardwareVersionChangedEvent extends VmUpdatedEvent {
  private static final long serialVersionUID = 1L;
  private String hardwareVersion;

  /**
   * Package-private, so only code in this package, or a deserializer able to reach non-public
   * constructors, can use it; it sets no fields.
   */
  @Deprecated
  VmVirtualHardwareVersionChangedEvent() {
    super();
  }
  
  public VmVirtualHardwareVersionChangedEvent(String sourceId,
      Long sourceVersion,
      String destinationSiteId,
      String destinationEventPartitionId,
      String vcVmId,
      String vcVmServerId,
      String hardwareVersion) {
    super(EventSourceTypes.PrimaryGroupEntity.name(),
        sourceId,
        sourceVersion,
        destinationSiteId,
        destinationEventPartitionId,
        vcVmId,
        vcVmServerId);
    this.hardwareVersion = hardwareVersion;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(VmVirtualHardwareVersionChangedEvent.class.getSimpleName());
    // The parent appends the VM ids to the same builder; this class adds the hardware version and
    // the closing bracket.
    super.toString(sb);
    sb.append("; ");
    sb.append("hardwareVersion: ").append(hardwareVersion);
    sb.append(']');
    return sb.toString();
  }
}
