/*
 * Queries HbrServerEntity records by name, UUID, address, tag, connection status and host, and
 * lists appliances and hbrsrvuw entries.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface HbrServerRepository extends Repository<HbrServerEntity> {
   /**
    * Returns a String rather than the entity.
    */
   String findByName(String name);

   /**
    * good selects which connection status to list; this method returns UUID strings and the next
    * one returns whole entities.
    */
   List<String> listUuidsByConnectionStatus(boolean good);

   List<HbrServerEntity> listHbrServersByConnectionStatus(boolean good);

   List<String> listAllConnectionStatusUpdateRequested();

   HbrServerEntity findByUuid(UUID uuid);

   List<String> getConfiguredGroups(UUID uuid);

   List<HbrServerEntity> findByAddress(String address);

   List<HbrServerEntity> findOldEmbeddedHbrServers(String address);

   List<HbrServerEntity> findByTag(String tag);

   boolean removeTagFromHbr(String hbr, String hbrUuid);

   List<HbrServerEntity> findHbrsrvuwByHostId(Collection<String> hostMoIds);

   List<String> getHbrsrvuwHostIdsWithoutHostEntity();

   /**
    * Varargs, so any number of HostEntity.HostState values arrive as an array.
    */
   List<String> getHbrsrvuwsByHostStates(HostEntity.HostState... hostStates);

   List<HbrServerEntity> listHbrAppliances();
}
