/*
 * Immutable holder for one group instance: the base-class fields plus the VM instances, the HBR
 * server UUID and the server-side group instance moId. Everything is fixed at construction, and
 * the constructor hands its arguments to super in a different order than it receives them.
 */
package com.vmware.hms.db.entities;

import java.util.List;
import java.util.UUID;

public class GroupInstanceEntity extends BaseGroupInstanceEntity {
   final private List<VirtualMachineInstanceEntity> vms;
   private final UUID hbrServerUUID;
   private final String hbrServerGroupInstanceMoId;

   public GroupInstanceEntity(String id, long startTime, long transferredBytes, long transferredSeconds,
         String hbrServerInstanceId, List<VirtualMachineInstanceEntity> vms, UUID hbrServerUUID,
         String hbrServerGroupInstanceMoId, String hmsGroupMoId, long sequenceNumber,
         String quiescedType) {
      super(id, startTime, transferredBytes, transferredSeconds, hbrServerInstanceId, sequenceNumber, quiescedType,
            hmsGroupMoId);
      this.vms = vms;
      this.hbrServerUUID = hbrServerUUID;
      this.hbrServerGroupInstanceMoId = hbrServerGroupInstanceMoId;
   }

   public UUID getHbrServerUUID() {
      return hbrServerUUID;
   }

   public String getHbrServerGroupInstanceMoId() {
      return hbrServerGroupInstanceMoId;
   }

   /**
    * Returns the list that was passed to the constructor, not a copy, so a change made through
    * either reference is seen through both.
    */
   public List<VirtualMachineInstanceEntity> getVms() {
      return vms;
   }
}
