/*
 * Validates that a resource pool belongs to a cluster running fully automated DRS. The method goes
 * from the pool to its owner reference and rejects owners that are not clusters by type name. Only
 * then does it create a cluster stub and read the cluster's extended configuration. Each failure
 * becomes a PoolValidationFault carrying the pool reference.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.fault.recovery.PoolValidationFault;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Contains logic for performing operations related to resource pools.
 */
public class ResourcePoolUtils {
   /**
    * Checks whether the resource pool is a member of a fully automated drs cluster through its
    * owner. Throws {@link PoolValidationFault} if it is not.
    */
   public void checkPartOfDRSCluster(
         VcServerView vcView, ManagedObjectReference resourcePoolRef) throws PoolValidationFault {
      ResourcePool pool = (ResourcePool) vcView.createStub(ResourcePool.class, resourcePoolRef);
      ManagedObjectReference rpOwnerRef = pool.getOwner();

      // The owner's type name is compared first, so a plain compute resource owner is rejected
      // before it is cast to a cluster stub.
      if (!rpOwnerRef.getType().equals(MoRef.getVmodlTypeName(ClusterComputeResource.class))) {
         throw new PoolValidationFault("The resource pool's owner is not a cluster.",
               resourcePoolRef);
      }

      ClusterComputeResource cluster =
            (ClusterComputeResource) vcView.createStub(ClusterComputeResource.class, rpOwnerRef);
      ConfigInfoEx config = (ConfigInfoEx) cluster.getConfigurationEx();

      // Both conditions must hold. Boolean.TRUE.equals treats a null or false enabled flag as
      // disabled, and any default behaviour other than fullyAutomated, such as manual, is
      // rejected.
      if (!(Boolean.TRUE.equals(config.getDrsConfig().getEnabled()) &&
            config.getDrsConfig().getDefaultVmBehavior()
            .equals(DrsConfigInfo.DrsBehavior.fullyAutomated))) {
         throw new PoolValidationFault("The resource pool's owner should be a fully"
               + " automated drs cluster.", resourcePoolRef);
      }
   }
}
