/*
 * Keeps the stored record of which encryption keys are on which host, and reads back the disk key
 * specs those hosts should hold. Callers mark keys pending with persistAddKeysPending before an
 * add, then store each outcome with persistAddKeysResult; removeKeys and removeKeysByHostId drop
 * rows. Every per-key write looks up a row by host id, key id and key provider id, and skips keys
 * whose provider type is not vCenter. Each public method declares its transaction and hands the
 * work to a static helper that takes the instance as its first argument.
 */
package com.vmware.hms.vmcrypt.hks.impl;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.HostKeyRepository;
import com.vmware.hms.vmcrypt.hks.HostKeyEntity;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * The static list helpers return a raw List, which the overriding methods hand back as typed
 * lists; this is an unchecked conversion.
 */
@SuppressWarnings("unchecked")
class DefaultRepository implements HostKeyRuntimeBase.Repository {

    /**
     * Holds at most one row per host, key id and provider id, since every write first looks up
     * that key.
     */
    private final HostKeyRepository hostKeyRepository;
    private final DiskRepository diskRepository;

    DefaultRepository(final HostKeyRepository hostKeyRepository, final DiskRepository diskRepository) {
        this.hostKeyRepository = hostKeyRepository;
        this.diskRepository = diskRepository;
    }

    @Override
    @Transactional
    public void persistAddKeysPending(final String hostId, final HostKeyService.KeySpec[] keys) {
        persistAddKeysPendingImpl(this, hostId, keys);
    }

    /**
     * Creates a row when none exists and always sets addOk to false, so a key whose add never
     * reports back stays recorded as not yet added. For keys of types vCenter, other, vCenter, two
     * rows are touched and the middle key is ignored.
     */
    static final void persistAddKeysPendingImpl(final DefaultRepository that,
                                                final String hostId, final HostKeyService.KeySpec[] keys) {
        for (final HostKeyService.KeySpec key : keys) {
            if (key.keyProviderType != KeyProviderType.vCenter) {
                continue;   //only keys of vCenter key providers are tracked
            }
            //record the commitment to add the key
            final HostKeyEntity.PK hostKeyPk = new HostKeyEntity.PK(hostId, key.keyId, key.keyProviderId);
            HostKeyEntity hostKeyEntity = that.hostKeyRepository.find(hostKeyPk);
            if (hostKeyEntity == null) {
                hostKeyEntity = new HostKeyEntity(hostId, key.keyId, key.keyProviderId);
                that.hostKeyRepository.create(hostKeyEntity);
            }
            hostKeyEntity.setAddOk(false); //the key may be being added
        }
    }

    @Override
    @Transactional
    public void persistAddKeysResult(final String hostId, final HostKeyRuntimeBase.OpResult[] opResults) {
        persistAddKeysResultImpl(this, hostId, opResults);
    }

    /**
     * Repeats the find-or-create of the pending step, then copies the reported success. A failed
     * add therefore leaves a row with addOk false rather than no row, and a result for a key that
     * was never marked pending still gets a row.
     */
    static final void persistAddKeysResultImpl(final DefaultRepository that,
                                               final String hostId,
                                               final HostKeyRuntimeBase.OpResult[] opResults) {
        for (final HostKeyRuntimeBase.OpResult opResult : opResults) {
            if (opResult.key.keyProviderType != KeyProviderType.vCenter) {
                continue;   //only keys of vCenter key providers are tracked
            }
            //record the outcome of an add keys operation into the persistent store
            final HostKeyEntity.PK hostKeyPk = new HostKeyEntity.PK(hostId, opResult.key.keyId, opResult.key.keyProviderId);
            HostKeyEntity hostKeyEntity = that.hostKeyRepository.find(hostKeyPk);
            if (hostKeyEntity == null) {
                hostKeyEntity = new HostKeyEntity(hostId, opResult.key.keyId, opResult.key.keyProviderId);
                that.hostKeyRepository.create(hostKeyEntity);
            }
            hostKeyEntity.setAddOk(opResult.success);
        }
    }

    @Override
    @Transactional
    public void removeKeys(final String hostId, final HostKeyRuntimeBase.OpResult[] opResults) {
        removeKeysImpl(this, hostId, opResults);
    }

    /**
     * A failed removal leaves the row and its addOk flag unchanged, and a result for a key with no
     * row is ignored.
     */
    static final void removeKeysImpl(final DefaultRepository that, final String hostId, final HostKeyRuntimeBase.OpResult[] opResults) {
        for (final HostKeyRuntimeBase.OpResult opResult : opResults) {
            if (opResult.key.keyProviderType != KeyProviderType.vCenter) {
                continue;   //only keys of vCenter key providers are tracked
            }

            //record the removal of the key
            final HostKeyEntity.PK hostKeyPk = new HostKeyEntity.PK(hostId, opResult.key.keyId, opResult.key.keyProviderId);
            HostKeyEntity existingEntity = that.hostKeyRepository.find(hostKeyPk);
            if (existingEntity != null) {
                if (opResult.success) //only drop the entry when the key removal succeeded
                {
                    that.hostKeyRepository.remove(existingEntity);
                }
            }
        }
    }

    @Override
    @Transactional
    public void removeKeysByHostId(final String hostId) {
        removeKeysByHostIdImpl(this, hostId);
    }

    /**
     * Drops every row for the host in one call, with no provider-type filter, unlike the per-key
     * methods.
     */
    static final void removeKeysByHostIdImpl(final DefaultRepository that, final String hostId) {
        that.hostKeyRepository.removeByHostId(hostId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<HostKeyEntity> listHostKeyEntities() {
        return listHostKeyEntitiesImpl(this);
    }

    /**
     * Returns whatever list the host key repository yields, with no filtering.
     */
    static final List listHostKeyEntitiesImpl(final DefaultRepository that) {
        return that.hostKeyRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<HostKeyService.DiskKeySpec> listSecondaryDiskEntitiesSpecs() {
        return listSecondaryDiskEntitiesSpecsImpl(this);
    }


    /**
     * Builds one spec per disk that is encrypted and not excluded. A VM with an encrypted disk, an
     * excluded encrypted disk and a plain disk yields one spec.
     */
    static final List listSecondaryDiskEntitiesSpecsImpl(final DefaultRepository that) {
        // Stays empty when no VM has a qualifying disk, so callers get an empty list, never null.
        final List<HostKeyService.DiskKeySpec> ret = new ArrayList<>();
        Collection<? extends VirtualMachineEntity> vms = that.diskRepository.listAllVmsWithDisks();
        for (final VirtualMachineEntity vm : vms) {
            // The provider type in each spec comes from the owning VM, not from the disk.
            vm.getDisks().stream().filter(
                    diskEntity -> diskEntity.isEncrypted() && !diskEntity.isExcluded()
            ).map(
                    diskEntity -> new HostKeyService.DiskKeySpec(
                            diskEntity.getDestinationDatastoreUuid(),
                            diskEntity.getKeyId(),
                            diskEntity.getProviderKeyId(),
                            vm.getVmKeyProviderType()
                    )
            ).forEach(ret::add);
        }
        return ret;
    }


}
