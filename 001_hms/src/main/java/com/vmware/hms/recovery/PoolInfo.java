/*
 * Holds a compute resource together with its cluster name and host references. The hosts array is
 * stored and returned as the same reference, so later changes to it by any holder show through.
 */
package com.vmware.hms.recovery;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PoolInfo {
    private ComputeResource computeResource;
    private String clusterName;
    private ManagedObjectReference[] hosts;

    public PoolInfo(ComputeResource computeResource, String clusterName,
                    ManagedObjectReference[] hosts) {
        this.computeResource = computeResource;
        this.clusterName = clusterName;
        this.hosts = hosts;
    }

    public ComputeResource getComputeResource() {
        return computeResource;
    }

    public String getClusterName() {
        return clusterName;
    }

    public ManagedObjectReference[] getHosts() {
        return hosts;
    }
}
