/*
 * Holds a group MO id and the UUID of its remote site, both set once in the constructor and
 * exposed only through getters.
 */
package com.vmware.hms.replication;

import java.util.UUID;

public class GroupReference {
   private String groupMoId;
   private UUID remoteSiteUuid;

   public GroupReference(String groupMoId, UUID remoteSiteUuid) {
      this.groupMoId = groupMoId;
      this.remoteSiteUuid = remoteSiteUuid;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public UUID getRemoteSiteUuid() {
      return remoteSiteUuid;
   }
}
