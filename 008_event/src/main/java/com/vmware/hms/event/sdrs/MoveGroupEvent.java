/*
 * Event describing a group move, identified by group id and version under the SecondaryGroupEntity
 * source type. It carries the list of VM location changes for the destination site.
 */
package com.vmware.hms.event.sdrs;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;

import java.util.List;

/**
 * Move group event.
 */
@JsonTypeName("MoveGroupEvent")
public class MoveGroupEvent extends AbstractEvent<String> {
   /**
    * Held as a string literal rather than an EventSourceTypes constant.
    */
   private static final String sourceType = "SecondaryGroupEntity";
   private static final long serialVersionUID = 1L;

   private List<VmLocationChange> vmsToChangeLocation;

   public MoveGroupEvent() {
      // Lint
   }

   public MoveGroupEvent(String groupId, long groupVersion,
         List<VmLocationChange> vmsToChangeLocation, String destinationSiteId) {
      super(MoveGroupEvent.sourceType, groupId, groupVersion, destinationSiteId);
      this.vmsToChangeLocation = vmsToChangeLocation;
   }

   public String getGroupId() {
      return getSourceId();
   }

   public List<VmLocationChange> getVmsToChangeLocation() {
      return vmsToChangeLocation;
   }

   @Override
   public String toString() {
      // Unlike the other events, it does not call super.toString, so the version and destination
      // do not appear in the output.
      String result = "MoveGroupEvent for group " + getGroupId() +
                      " Vms included " + vmsToChangeLocation;
      return result;
   }
}
