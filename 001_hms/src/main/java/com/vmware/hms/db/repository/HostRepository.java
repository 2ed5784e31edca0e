/*
 * Lists HostEntity records by state: new, active, removed, deleted, unsupported or disallowed. It
 * also filters or maps given host references and ids.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HostEntity;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface HostRepository extends Repository<HostEntity> {

   List<HostEntity> getAllNewHost();

   List<HostEntity> getAllActiveHost();

   List<HostEntity> getAllRemovedHost();

   List<HostEntity> getAllDeletedHost();

   List<HostEntity> getAllUnsupportedHosts();

   List<HostEntity> getAllDisallowedHosts();

   /**
    * Takes and returns ManagedObjectReference lists, so the result can be matched against the
    * hosts passed in.
    */
   List<ManagedObjectReference> getHostsNotInHMSInventory(List<ManagedObjectReference> hosts);

   List<HostEntity> getHostsToRemove(List<String> hostIds);

   /**
    * A set of host ids yields a String-to-String map.
    */
   Map<String, String> getHostsVersionsByMoRefs(Set<String> relevantHostIds);

}
