/*
 * Implements the VMCrypt contract against vCenter and the storage policy service, reached through
 * the injected server registry. The validation methods throw in three cases: an encrypted disk's
 * datastore has no read-write host at a supporting version, source and target profile encryption
 * disagree, or a seed disk's encryption state differs from its entity. The population methods look
 * up the key of each disk's backing file through the gateway's encryption utilities. They then
 * write that key onto IdSpec disks or DiskEntity records, matching disks by DiskIdent. Only the
 * first element of the VM spec and IdSpec arrays is ever read.
 */
package com.vmware.hms.vmcrypt;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.monitor.host.HostInventoryManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.recovery.NoReadWriteDatastoreAccessFault;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VMCryptConfigurerImpl implements VMCryptConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(VMCryptConfigurerImpl.class);

    /**
     * Supplies the policy service, the local admin view and the VC gateways used by every method
     * below.
     */
    @Autowired
    protected ServerRegistryHms serverRegistry;

    @Autowired
    private HostRepository hostRepository;

    /**
     * Gives, for each datastore moref, the host mounts used to find hosts that can write to it.
     */
    @Autowired
    private DatastoreInfoMap datastoreInfoMap;

    /**
     * Maps a host moref to its product version string, which is then checked against the VMCrypt
     * minimum.
     */
    @Autowired
    private HostInventoryManager hostInventoryManager;

    /**
     * Checks whether hosts with access to datastore associated with each of the provided {@code disks}
     * are capable of supporting VMCrypt.
     *
     * @param disks - List of {@link DiskEntity} objects.
     */
    @Override
    public void validateVMCryptCapableHost(List<DiskEntity> disks) throws NoReadWriteDatastoreAccessFault {
        // A null or empty disk list leaves nothing to check.
        if (disks == null || disks.size() == 0) {
            return;
        }
        // Only included disks that carry a key id need a capable host. The set removes duplicates,
        // so three encrypted disks on two datastores cause two mount lookups.
        Set<String> datastoreRefs = new HashSet<>();
        for (DiskEntity disk : disks) {
            if (! disk.isExcluded() && disk.getKeyId() != null) {
                datastoreRefs.add(disk.getDatastoreMoId());
            }
        }
        // With no encrypted, included disks there is no host requirement, so the method returns
        // without any lookups.
        if (datastoreRefs.isEmpty()) {
            return;
        }

        Set<String> hostMorefs = new HashSet<>();
        // Mount arrays are cached per datastore so the second pass does not repeat the lookup;
        // each array is expected to be non-null.
        Map<String, Datastore.HostMount[]> datastoreToHostInfos = new HashMap<>();
        for (String datastoreRef : datastoreRefs) {
            Datastore.HostMount[] hostInfos =
                    datastoreInfoMap.getMountInfosPerDatastore(datastoreRef);

            datastoreToHostInfos.put(datastoreRef, hostInfos);
            for (Datastore.HostMount hostInfo : hostInfos) {
                hostMorefs.add(hostInfo.getKey().getValue());
            }
        }

        // Every datastore collected above must have at least one suitable host; the first
        // datastore without one ends the check.
        for (String datastoreRef : datastoreRefs) {
            boolean foundSuitableHost = false;
            Datastore.HostMount [] hostInfos = datastoreToHostInfos.get(datastoreRef);
            for (Datastore.HostMount hostInfo : hostInfos) {
                MountInfo mountInfo = hostInfo.getMountInfo();
                // A host counts only if it mounts the datastore read-write and its version
                // supports VMCrypt. Finding one such host stops the scan for that datastore.
                if (EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(mountInfo)) {
                    ManagedObjectReference hostMoRef = hostInfo.getKey();
                    String hostVersion =
                            hostInventoryManager.getHostVersion(hostMoRef);
                    // A blank version string is treated as unsupported, so that host is skipped.
                    if (VMCryptConfigurer.isHostVmCryptSupported(hostVersion)) {
                        foundSuitableHost = true;
                        break;
                    }
                }
            }
            // Failure is reported as an unchecked RuntimeException that names the datastore.
            if (!foundSuitableHost) {
                String msg = new StringBuilder().append("No suitable host found with access to Datastore with MoRef ").
                        append(datastoreRef).append(" to support VMCrypt.").toString();
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Method to ensure that the source and the target storage profile agree on whether they are encrypted.
     */
    @Override
    public void validateStorageProfileEncryption(
            final boolean isVmCryptSupported, final boolean sourceEncrypted,
            final String dsMoRef, final String profileId, final String sourceName)
            throws ExecutionException, InterruptedException, PBMFault, HmsMethodFault {
        // When VMCrypt is unsupported the target is taken as unencrypted, so an encrypted source
        // always fails the comparison below.
        boolean targetEncrypted = false;
        if (isVmCryptSupported) {
            // Without a profile id, the default profile of the datastore decides.
            if (profileId == null) {
                targetEncrypted = serverRegistry.getAdminPbmService().isDefaultProfileEncrypted(dsMoRef);
            } else {
                // Only an InvalidArgument rejection falls back to the datastore default; other
                // faults propagate to the caller.
                try {
                    targetEncrypted = serverRegistry.getAdminPbmService().isProfileEncrypted(profileId);
                } catch (InvalidArgument e) {
                    // Profile was rejected, fall back to the default
                    LOG.warn("Failbacking to the default profile", e);
                    targetEncrypted = serverRegistry.getAdminPbmService().isDefaultProfileEncrypted(dsMoRef);
                }
            }
        }

        // For example, an unencrypted source with an encrypting target produces "Storage profile
        // should not be VMCrypt for non-encrypted <sourceName>". An encrypted source with an
        // unencrypted target produces "Storage profile should be VMCrypt for encrypted
        // <sourceName>".
        if (sourceEncrypted != targetEncrypted) {
            HmsMethodFault fault = new HmsMethodFault(new StringBuilder().
                    append("Storage profile should ").
                    append(sourceEncrypted ? "" : "not ").
                    append("be VMCrypt for ").
                    append(sourceEncrypted ? "" : "non-").
                    append("encrypted ").
                    append(sourceName).
                    toString());
            throw fault;
        }
    }

    /**
     * Method to tag the disks passed in {@code idSpecDisks} with vmdk encryption key.
     */
    @Override
    public void setVMCryptEncryptionKeys(final Group.IdSpec.IdSpecDisk[] idSpecDisks,
            final Group.VcReplicationSpec groupSpec,
            final boolean useAdminViews)
            throws HmsException, ExecutionException, InterruptedException {
        // Only the first VM of the group spec is read, so the spec must hold at least one VM.
        VirtualMachine.VcReplicationVmSpec cspec = groupSpec.getVms()[0];
        // Disks are listed through the local VC admin view whatever useAdminViews is, while the
        // key lookup below uses the gateway chosen by useAdminViews.
        Map<DiskIdent, VirtualDisk> vmDisks = ConfigHelper.DiskUtils.getVirtualDisks(cspec.getVm(),
                serverRegistry.getLocalVcAdminView(), LOG);

        for (Group.IdSpec.IdSpecDisk idSpecDisk : idSpecDisks) {
            DiskIdent ident = new DiskIdent(idSpecDisk);
            // The IdSpec disk is matched to the VM's disk by a DiskIdent built from it.
            VirtualDisk virtualDisk = vmDisks.get(ident);
            DatastorePath datastorePath = ConfigHelper.DiskUtils.getBackingFileLocation(virtualDisk);
            // Any lookup failure is wrapped in a RuntimeException and stops the loop. Disks
            // earlier in the array keep the keys already set on them.
            try {
                CryptoKeyId vmDiskKey =
                        serverRegistry.getAdminVcGateway(useAdminViews).getEncryptionUtils().getVmDiskKey(datastorePath);
                // A null key is stored as is; the seed check below treats a null key as an
                // unencrypted disk.
                idSpecDisk.setVmDiskKey(vmDiskKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void populateIdSpecVmEncryptionKey(Group.IdSpec[] idSpecs, boolean useAdminView) {
        VcGateway vcGateway = serverRegistry.getAdminVcGateway(useAdminView);
        VcServerView vcServerView = vcGateway.getView();
        // Only the first IdSpec receives the VM key.
        Group.IdSpec idSpec = idSpecs[0];
        com.vmware.vim.binding.vim.VirtualMachine vm = (com.vmware.vim.binding.vim.VirtualMachine)
                vcServerView.createStub(com.vmware.vim.binding.vim.VirtualMachine.class,
                        new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, idSpec.getVmMoId()));
        CryptoKeyId vmKey = vm.getConfig().getKeyId();
        // A VM without a key id is rejected, and the IdSpec is left unchanged.
        if (vmKey == null) {
            throw new RuntimeException("VM Encryption key must not be null, if VMCrypt policy is used");
        }
        idSpec.setVmKey(vmKey);
    }

    @Override
    public void populateDiskEntitiesEncryptionKeys(
            final Group.IdSpec[] idSpecs, final List<DiskEntity> diskEntities,
            final VirtualMachine.VmSpec[] vmSpecs, final boolean useAdminView)
            throws Exception {
        VcGateway vcGateway = serverRegistry.getAdminVcGateway(useAdminView);
        VcServerView vcServerView = vcGateway.getView();
        // Only the first VM spec and the first IdSpec are used. Here the disks are listed through
        // the same gateway view that later fetches the keys.
        VirtualMachine.VmSpec cspec = vmSpecs[0];
        Map<DiskIdent, VirtualDisk> vmDisks = ConfigHelper.DiskUtils.getVirtualDisks(
                cspec.getVm(), vcServerView, LOG);

        Group.IdSpec idSpec = idSpecs[0];
        for (Group.IdSpec.IdSpecDisk idSpecDisk : idSpec.getDiskIdSpec()) {
            DiskIdent ident = new DiskIdent(idSpecDisk);
            VirtualDisk virtualDisk = vmDisks.get(ident);
            DatastorePath datastorePath = ConfigHelper.DiskUtils.getBackingFileLocation(virtualDisk);
            CryptoKeyId vmDiskKey = vcGateway.getEncryptionUtils().getVmDiskKey(datastorePath);
            // A disk without a key leaves its entities untouched, so any key id they already hold
            // remains.
            if (vmDiskKey != null) {
                // Linear scan: every entity whose ident equals the disk's gets the key, duplicates
                // included.
                for (DiskEntity entity : diskEntities) {
                    if (entity.getIdent().equals(ident)) {
                        entity.setKeyId(vmDiskKey.getKeyId());
                        // The provider id is optional; when it is absent, the entity's provider
                        // key id keeps its previous value.
                        if (vmDiskKey.getProviderId() != null) {
                            entity.setProviderKeyId(vmDiskKey.getProviderId().getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Validate Crypto settings for seed disk based on the corresponding disk entity
     * @param diskEntity - disk entity , which must have destination information
     * @return new CryptoKeyId if applicable, null otherwise
     */
    @Override
    public CryptoKeyId validateSeedDiskEncryption(DiskEntity diskEntity) {
        // Always uses the non-admin gateway, because false is passed.
        VcGateway vcGateway = serverRegistry.getAdminVcGateway(false);
        // The seed disk is located from the entity's destination datastore, folder and file name.
        MoRef dsMoref = new MoRef(Datastore.class, diskEntity.getDestinationDatastoreMoid());
        DatastorePath diskPath = new DatastorePath(dsMoref,
                diskEntity.getDestinationPath(),
                diskEntity.getDestinationDiskFileName());
        CryptoKeyId vmDiskKey = vcGateway.getEncryptionUtils().getVmDiskKey(diskPath);
        // A key found on the existing seed disk means the target is encrypted.
        boolean targetEncrypted = (vmDiskKey != null);
        boolean sourceEncrypted = diskEntity.isEncrypted();
        if (sourceEncrypted != targetEncrypted) {
            throw new RuntimeException(new StringBuilder().
                    append("Found ").append(sourceEncrypted ? "non-" : "").
                    append("encrypted seed disk ").append(diskEntity.getDestinationDiskFileName())
                    .toString());
        }
        // Both sides are encrypted: if provider id and key id both match, null is returned;
        // otherwise the seed disk's own key is returned.
        if (sourceEncrypted) {
            // Seed disk exist, check if it is compatible
            boolean sameKey = (
                    Objects.equals(diskEntity.getProviderKeyId(),
                            vmDiskKey.getProviderId() == null ? null : vmDiskKey.getProviderId().getId())
                            && Objects.equals(diskEntity.getKeyId(), vmDiskKey.getKeyId()));
            return sameKey ? null : vmDiskKey;
        }
        // Both sides are unencrypted, so there is no key to report.
        return null;
    }
}
