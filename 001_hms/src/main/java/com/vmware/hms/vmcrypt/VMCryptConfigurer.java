/*
 * Declares the VMCrypt checks and key-copying steps that replication setup relies on, together
 * with static helpers that decide whether a host supports VMCrypt. A host qualifies when its
 * product version is at or above MIN_HOST_VERSION. The String overload screens out blank input and
 * then parses and delegates to the ProductVersion overload, which implementations call once for
 * each candidate host.
 */
package com.vmware.hms.vmcrypt;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.recovery.NoReadWriteDatastoreAccessFault;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;

/**
 * An abstraction layer for VMCrypt specific configuration options
 */
public interface VMCryptConfigurer {

    /**
     * Minimum version of host which supports VMCrypt
     */
    ProductVersion MIN_HOST_VERSION = new ProductVersion("6.5.0");

    /**
     * A null, empty or whitespace-only version returns false without being parsed, so a host whose
     * version is unknown never counts as capable.
     */
    static boolean isHostVmCryptSupported(final String hostProductVersion) {
        if (!StringUtils.isBlank(hostProductVersion)) {
            final ProductVersion productVersion = new ProductVersion(hostProductVersion);
            if (isHostVmCryptSupported(productVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison uses >= 0, so a host exactly at MIN_HOST_VERSION is supported. A null
     * argument throws NullPointerException here, unlike the String overload.
     */
    static boolean isHostVmCryptSupported(final ProductVersion hostProductVersion) {
        if (hostProductVersion.compareTo(MIN_HOST_VERSION) >= 0) {
            return true;
        }
        return false;
    }

    void validateVMCryptCapableHost(List<DiskEntity> disks) throws NoReadWriteDatastoreAccessFault;

    void validateStorageProfileEncryption(boolean isVmCryptSupported, final boolean sourceEncrypted,
            String dsMoRef, String profileId, String sourceName)
            throws ExecutionException, InterruptedException, PBMFault, HmsMethodFault;

    void setVMCryptEncryptionKeys(final Group.IdSpec.IdSpecDisk[] idSpecDisks,
            final Group.VcReplicationSpec groupSpec,
            boolean useAdminViews) throws HmsException, ExecutionException, InterruptedException;

    void populateIdSpecVmEncryptionKey(Group.IdSpec[] idSpecs, boolean useAdminViews);

    void populateDiskEntitiesEncryptionKeys(Group.IdSpec[] idSpecs, List<DiskEntity> diskEntities,
            VirtualMachine.VmSpec[] vmSpecs, boolean useAdminView)
            throws Exception;

    /**
     * Returns a key only when the seed disk's key differs from the entity's key; otherwise it
     * returns null.
     */
    CryptoKeyId validateSeedDiskEncryption(DiskEntity diskEntity);
}
