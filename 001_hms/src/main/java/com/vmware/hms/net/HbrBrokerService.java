/*
 * Contract for HBR broker state across servers. It looks up broker managers, either all of them or
 * one per replication id, and adds, replaces and deletes group-to-server mappings. It also keeps
 * broker token verification data per issuer. setServerMappings comes in a no-argument form and in
 * a form that takes a supplier of mapping specs.
 */
package com.vmware.hms.net;

import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

public interface HbrBrokerService
{
   List<BrokerManager> getAllHbrBrokers();

   BrokerManager getBrokerManager(String replicationId);

   void addServerMapping(String replicationId) throws Exception;

   void addServerMappings(UUID serverUuid) throws Exception;

   void setServerMappings(Supplier<GroupServerMappingSpec[]> mappingsSupplier);

   void setServerMappings();

   void deleteServerMappings(String replicationId);

   void updateTokenVerificationInfo(String issuer, BrokerTokenVerificationSpec info);

   BrokerTokenVerificationSpec[] getBrokerTokenVerificationSpecs();
}
