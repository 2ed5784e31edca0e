/*
 * Stores per-peer NetworkMapping arrays and reads them back for one peer or all at once. It also
 * derives NIC network info for a SecondaryVirtualMachineEntity.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.NetworkMappingEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.NetworkMapping;

import java.util.Map;

public interface NetworkMappingRepository extends Repository<NetworkMappingEntity> {

   Map<String, VirtualMachine.NicNetworkInfo> getReplicationNicNetworkMappingInfo(
      SecondaryVirtualMachineEntity vm);

   NetworkMapping[] getPeerNetworkMappings(String peerId);

   void setPeerNetworkMappings(String peerId, NetworkMapping[] mappings);

   /**
    * Two-level map: the outer and inner keys are Strings and the values are NetworkMapping.
    */
   Map<String, Map<String, NetworkMapping>> getAllNetworkMappings();
}
