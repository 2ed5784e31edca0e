/*
 * Reports, for a replicated virtual machine on the secondary side, the per-disk storage each disk
 * needs and the source NIC network mappings, and fills in the VM's info record. Space requirements
 * come from the HMS database when the group has no HBR server; otherwise they are read live from
 * that server's replication group and paired with stored disks by replicated disk id. Each
 * synchronous query has a Future-taking variant that runs it and hands the result or exception to
 * the future. The entity must be loaded through the repository before its associations are read.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.NetworkMappingRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.DrmDiskInfo;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SecondaryVirtualMachineImpl
        extends VirtualMachineImpl<SecondaryVirtualMachineEntity>
        implements VirtualMachine {

    /**
     * Used to turn the HBR server UUID stored on the group into a server whose admin view can
     * create remote stubs.
     */
    @Autowired
    protected ServerRegistryHms      serverRegistry;

    @Autowired
    private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;

    @Autowired
    private NetworkMappingRepository netMapRepo;

    public SecondaryVirtualMachineImpl(SecondaryVirtualMachineEntity entity) {
        super(SecondaryVirtualMachineEntity.class, entity);
    }

    /**
     * Loads the entity and reads the HBR server UUID, server group id and each disk's replicated
     * id, which are exactly the values the space-requirement code reads later.
     */
    @Transactional(readOnly = true)
    private SecondaryGroupEntity getGroupEntity() {
        load(secondaryVirtualMachineRepository);
        SecondaryGroupEntity groupEntity = entity.getGroupEntity();

        // Touch the lazily loaded associations while the transaction is open
        if (groupEntity.getHbrServer() != null) {
            groupEntity.getHbrServer().getUuid();
        }
        groupEntity.getHbrServerGroupId();
        List<DiskEntity> disks = entity.getDisks();
        for (DiskEntity disk : disks) {
            disk.getReplicatedDiskId();
        }

        return groupEntity;
    }

    /**
     * Builds one entry per disk, plus an optional entry for the VM's configuration files, with
     * space in bytes and the target datastore.
     */
    private List<DiskSpaceRequirementInfo> getDisksSpaceRequirementInfoNotCommitted(
            SecondaryGroupEntity groupEntity) {
        List<DiskSpaceRequirementInfo> result = new ArrayList<DiskSpaceRequirementInfo>();

        // Without an HBR server, return the requirement saved in HMS database.
        if (groupEntity.getHbrServer() == null) {
            List<DiskEntity> hmsDisks = entity.getDisks();
            for (DiskEntity hmsDisk : hmsDisks) {

                DiskSpaceRequirementInfo info = new DiskSpaceRequirementInfo();

                // Note the discrepancy. HMS uses spaceRequirement in KB whereas
                // DRM uses Bytes.
                info.setSpaceRequirement(hmsDisk.getCapacityInKb() * 1024L);
                info.setUuid(hmsDisk.getDiskUUID());
                info.setDeviceKey(hmsDisk.getDeviceKey());
                info.setDatastoreMoId(hmsDisk.getDestinationDatastoreMoid());
                result.add(info);
            }

            return result;
        }

        // From here on every value comes from remote calls on stubs made from the server's admin
        // view, so network failures surface as exceptions to the caller.
        HbrServer hbrServer = serverRegistry.getHbrServer(groupEntity.getHbrServer().getUuid());
        HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();

        ManagedObjectReference hbrGroupRef =
                new MoRef(ReplicationGroup.class, groupEntity.getHbrServerGroupId());
        ReplicationGroup hbrGroup = hbrServerView.createStub(ReplicationGroup.class, hbrGroupRef);

        ManagedObjectReference[] hbrVmsRefs = hbrGroup.getVms();

        // Only the first VM registered in the group is used.
        ManagedObjectReference vmRef = hbrVmsRefs[0];
        com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm =
                hbrServerView.
                        createStub(com.vmware.vim.binding.hbr.replica.VirtualMachine.class, vmRef);

        // The VM-level DRM info carries the space needed by the configuration files, separate from
        // the disks.
        DrmDiskInfo hbrVmRequirements = hbrVm.getDrmInfo();

        Long vmSpaceRequirement = hbrVmRequirements.getSpaceRequirement();
        // With no VM-level figure, no configuration-files entry is added and only disk entries
        // follow.
        if (vmSpaceRequirement != null) {
            DiskSpaceRequirementInfo vmInfo = new DiskSpaceRequirementInfo();
            vmInfo.setSpaceRequirement(vmSpaceRequirement);
            // A fixed pseudo-UUID and device key -1 mark this entry as the configuration files
            // rather than a real disk; its datastore is the one holding the config files.
            vmInfo.setUuid("CFGFILES-DISK-ID");
            vmInfo.setDeviceKey(-1);
            String configFilesDatastoreMoid =
                    entity.getConfigFilesDatastoreMoid();
            vmInfo.setDatastoreMoId(configFilesDatastoreMoid);
            result.add(vmInfo);
        }

        ManagedObjectReference[] hbrDisksRefs = hbrVm.getDisks();

        // No disk references from the server means the result holds at most the
        // configuration-files entry.
        if (hbrDisksRefs != null) {
            for (ManagedObjectReference hbrDiskRef : hbrDisksRefs) {
                Disk hbrDisk =
                        hbrServerView.createStub(Disk.class, hbrDiskRef);
                IdentSpec diskSpec = hbrDisk.getDiskIdent();

                // R-DISK id is used for the pairing
                String replicationId = diskSpec.getId();

                // Nested search over stored disks: an HBR disk with no stored disk sharing its
                // replicated id adds nothing.
                List<DiskEntity> hmsDisks = entity.getDisks();
                for (DiskEntity hmsDisk : hmsDisks) {
                    if (!replicationId.equals(hmsDisk.getReplicatedDiskId())) {
                        continue;
                    }

                    Long spaceRequirement = hbrDisk.getDrmInfo().getSpaceRequirement();
                    DiskSpaceRequirementInfo info = new DiskSpaceRequirementInfo();
                    // A matched disk without a space figure is skipped, but the break below still
                    // runs, so it is not retried against other stored disks.
                    if (spaceRequirement != null) {
                        info.setSpaceRequirement(spaceRequirement);

                        info.setUuid(hmsDisk.getDiskUUID());
                        info.setDeviceKey(hmsDisk.getDeviceKey());
                        info.setDatastoreMoId(hmsDisk.getDestinationDatastoreMoid());
                        result.add(info);
                    }
                    // Disks are paired, no need to continue. There will be no other match.
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public DiskSpaceRequirementInfo[] getDisksSpaceRequirementInfo() {
        SecondaryGroupEntity groupEntity = getGroupEntity();

        List<DiskSpaceRequirementInfo> result = null;

        // A committed group always reports an empty array, with no database or server lookup for
        // disks.
        if (groupEntity.isCommitted()) {
            result =
                    new ArrayList<DiskSpaceRequirementInfo>();

        } else {
            result = getDisksSpaceRequirementInfoNotCommitted(groupEntity);
        }

        return result.toArray(new DiskSpaceRequirementInfo[result.size()]);
    }

    @Override
    public void getDisksSpaceRequirementInfo(
            Future<DiskSpaceRequirementInfo[]> f) {
        try {
            DiskSpaceRequirementInfo[] diskSpaceRequirement = getDisksSpaceRequirementInfo();
            f.set(diskSpaceRequirement);
        } catch (Exception e) {
            f.setException(e);
        }
    }

    @Override
    public NicNetworkInfo[] getSourceNicNetworkInfo() {
        // Entries come back in the map's value iteration order, one per mapped NIC; map keys are
        // dropped.
        Map<String, NicNetworkInfo> nicInfoMap = netMapRepo
                .getReplicationNicNetworkMappingInfo(getEntity());

        return nicInfoMap.values().toArray(new NicNetworkInfo[0]);
    }

    @Override
    public void getSourceNicNetworkInfo(Future<NicNetworkInfo[]> f) {
        try {
            NicNetworkInfo[] nicNetInfo = getSourceNicNetworkInfo();
            f.set(nicNetInfo);
        } catch (Exception e) {
            f.setException(e);
        }
    }

    /**
     * Unlike the other Future variants, this one logs the failure with the VM's reference value
     * and passes the fault through FaultFactory.unpackFault before setting it on the future.
     */
    @Override
    @Transactional(readOnly = true)
    public void getInfo(Future<Info> f) {
        try {
            load(secondaryVirtualMachineRepository);
            Info result = entity.getInfo();
            f.set(result);
        } catch (Exception e) {
            log.error("Exception while retrieving info for VM "
                    + _getRef().getValue(), e);
            f.setException(FaultFactory.unpackFault(e));
        }
    }
}
