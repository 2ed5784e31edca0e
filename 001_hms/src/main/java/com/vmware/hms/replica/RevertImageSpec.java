/*
 * Carries, immutably, the three ids that identify a group's image on an HBR server: the group's
 * id, the server's UUID and the group's id on that server; DestroyImageJob builds one of these to
 * destroy an image.
 */
package com.vmware.hms.replica;

import java.util.UUID;

public class RevertImageSpec {
   private final String groupMoId;
   private final UUID hbrServerUuid;
   private final String hbrGroupId;

   public RevertImageSpec(String groupMoId, UUID hbrServerUuid, String hbrGroupId) {
      this.groupMoId = groupMoId;
      this.hbrServerUuid = hbrServerUuid;
      this.hbrGroupId = hbrGroupId;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public UUID getHbrServerUuid() {
      return hbrServerUuid;
   }

   public String getHbrGroupId() {
      return hbrGroupId;
   }
}
