/*
 * Asks the server's storage resource manager where a replica VM's disks and config files should go
 * inside a target datastore cluster, then writes the chosen datastores back into the VM's
 * replication spec or its database entity. validateCluster checks the cluster first.
 * computeRecommendations builds one placement request, tries it host by host, and keeps the first
 * result that passes datastore validation in drsResult. applyRecommendations later copies that
 * stored result onto the VM. Only items whose target is this cluster and whose datastore is still
 * blank are sent for placement or updated. The static helpers list which clusters a VM still needs
 * placement in.
 */
package com.vmware.hms.util;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.replication.GroupSpecValidator;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.DatastoreClusterTargetFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecFault;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.fault.NoDiskSpace;
import com.vmware.vim.binding.vim.storageDrs.PodConfigInfo;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class DatastoreRecommender {
    private static final Logger LOG = LoggerFactory.getLogger(DatastoreRecommender.class);

    /**
     * The datastore cluster (storage pod) being placed into; its MoRef value is compared with
     * cluster ids read from specs and entities.
     */
    private final ManagedObjectReference storagePodMor;
    /**
     * Its entity decides whether the group is scale-out, which narrows the candidate hosts and
     * pins the placement request to a host.
     */
    private final SecondaryGroupImpl<?, ?> group;
    /**
     * When non-null the spec is the source and target of placement; when null the vmEntity is
     * used. It is not final because applyRecommendationsToSpec swaps it for a moment.
     */
    private VirtualMachine.VcReplicationVmSpec vmSpec;
    private final VcServerView vcView;
    private final VirtualMachineEntity vmEntity;
    /**
     * Shared between computeRecommendations and applyRecommendations; stays null until a placement
     * call succeeds.
     */
    private StoragePlacementResult drsResult = null;
    @Autowired
    private GroupSpecValidator groupSpecValidator;
    @Autowired
    private HbrService hbrService;

    /**
     * Either vmSpec or vmEntity drives placement; every spec-or-entity branch below tests vmSpec
     * for null.
     */
    public DatastoreRecommender(
            ManagedObjectReference storagePodMor,
            VirtualMachineEntity vmEntity,
            VirtualMachine.VcReplicationVmSpec vmSpec,
            VcServerView vcView,
            SecondaryGroupImpl<?, ?> group) {
        this.storagePodMor = storagePodMor;
        this.vmEntity = vmEntity;
        this.vmSpec = vmSpec;
        this.vcView = vcView;
        this.group = group;
    }

    /**
     * Validates that DRS is enabled on the DatastoreCluster.
     */
    public void validateCluster() {
        // Reads the pod's storage DRS config live from the server, so the check reflects the
        // cluster's current state.
        StoragePod cluster = vcView.createStub(StoragePod.class, storagePodMor);
        PodConfigInfo podConfig = cluster.getPodStorageDrsEntry().getStorageDrsConfig().getPodConfig();
        if (!podConfig.isEnabled()) {
            InvalidSpecFault fault = new InvalidSpecFault();
            fault.setInvalidProperty("Spec.vms");
            fault.setOriginalMessage("The selected Datastore Cluster is not SDRS enabled: '" + storagePodMor + "'.");
            throw fault;
        }
    }

    /**
     * Calls VPXD to find storage placement recommendations for the Datastore Cluster and stores the result.
     *
     * @throws DatastoreClusterTargetFault in case no recommendation could be found.
     */
    public void computeRecommendations() throws DatastoreClusterTargetFault {
        // Retrieve a ServiceInstance reference
        ServiceInstanceContent sic = vcView.getConnectionContext().getSic();
        // Get the Storage Resource Manager
        StorageResourceManager srm =
                vcView.createStub(StorageResourceManager.class, sic.storageResourceManager);
        // Specify placement spec recommendation to find datastores to place disks
        StoragePlacementSpec placementSpec = createPlacementSpec();

        // Try the supported hosts until one yields valid recommendations
        Exception fault = computeRecommendationsForAnySupportedHost(srm, placementSpec);

        // Success needs a result whose recommendation array is non-null; the host loop leaves that
        // only when a host's result also passed validation, or clears it after a validation
        // rejection.
        if (drsResult != null && drsResult.getRecommendations() != null) {
            return;
        }

        DatastoreClusterTargetFault dscFault = new DatastoreClusterTargetFault();
        dscFault.setMessage("Failed to place the replica disks in the selected Datastore Cluster");
        dscFault.setDsCluster(storagePodMor);
        dscFault.setFaultCause(fault);
        // fault is null when the last attempt reported a fault other than NoDiskSpace (see
        // getDrsFailureCause), so the original message is then empty.
        dscFault.setOriginalMessage(fault != null
                ? fault.getMessage()
                : "");

        throw dscFault;
    }

    /**
     * Tries each supported host in turn, reusing and mutating one placement spec, and returns the
     * fault from the last failed attempt. On success the loop stops and any earlier fault is
     * returned too, but the caller ignores it because drsResult then holds recommendations.
     */
    private Exception computeRecommendationsForAnySupportedHost(
            StorageResourceManager srm,
            StoragePlacementSpec placementSpec) throws DatastoreClusterTargetFault {
        Exception fault = null;
        // The set is a HashSet, so hosts are tried in no fixed order.
        for (ManagedObjectReference hostMor : getSupportedHosts()) {
            HostSystem host = vcView.createStub(HostSystem.class, hostMor);
            ComputeResource computeRes = vcView.createStub(ComputeResource.class, host.getParent());
            // The resource pool comes from the host's parent compute resource, so each attempt
            // places against that host's cluster or standalone host.
            placementSpec.setResourcePool(computeRes.getResourcePool());
            // Only scale-out groups pin the request to a host, since their candidates were limited
            // to hosts with a replication server.
            if (group.getEntity().isScaleOut()) {
                placementSpec.setHost(host._getRef());
            }
            try {
                drsResult = srm.recommendDatastores(placementSpec);
                // A result with no recommendations is not thrown; its DRS faults are turned into a
                // cause and the next host is tried.
                if (drsResult.getRecommendations() == null) {
                    fault = getDrsFailureCause(drsResult.getDrsFault());
                    LOG.debug("No recommendations for spec {}, faults {}", placementSpec, drsResult.getDrsFault());
                    continue;
                }

                // Throws if the suggested datastores fail group validation, which sends control to
                // the catch blocks and on to the next host.
                validateRecommendedDatastores();
                break;
            } catch (InvalidSpecFault exception) {
                fault = exception;
                // The result itself succeeded but was rejected, so its recommendations are
                // cleared; otherwise computeRecommendations would take it as a valid placement.
                drsResult.setRecommendations(null);
            } catch (Exception exception) {
                fault = exception;
            }
        }

        return fault;
    }

    /**
     * Checks a recommendation without touching the real VM: it copies the config path and disks,
     * applies drsResult to the copy, and runs the group's datastore validation on a one-VM spec
     * with default settings.
     */
    private void validateRecommendedDatastores() throws DatastoreClusterTargetFault {
        VirtualMachine.VcReplicationVmSpec vmSpecToValidate = new VirtualMachine.VcReplicationVmSpec();
        vmSpecToValidate.setConfigFileLocation(deepCloneConfigPath());
        vmSpecToValidate.setDisks(deepCloneDisks());

        applyRecommendationsToSpec(vmSpecToValidate);

        groupSpecValidator.validateDatastores(new Group.VcReplicationSpec(
                new Group.Settings(),
                new VirtualMachine.VcReplicationVmSpec[] {
                        vmSpecToValidate
                }));
    }

    /**
     * Copies each disk bound for a cluster with a new ExtendedDatastorePath, so that
     * applyActionToDisk, which calls setDatastore on the destination in place, changes only the
     * copy. Disks with no cluster are shared as they are, since the apply step never matches them.
     */
    private Disk[] deepCloneDisks() {
        Disk[] disks = vmSpec != null
                ? vmSpec.getDisks()
                : vmEntity.getDisks().stream()
                .map(DiskEntity::getDisk)
                .toArray(Disk[]::new);
        Disk[] clonedDisks = new Disk[disks.length];
        for (int i = 0; i < disks.length; i++) {
            DatastorePath dest = disks[i].getDestination();
            String dsCluster = getDsCluster(dest);
            if (dsCluster != null) {
                clonedDisks[i] = new Disk();
                clonedDisks[i].setDestination(
                        new ExtendedDatastorePath(
                                new MoRef(Datastore.class, dest.getDatastore().getValue()),
                                null,
                                null,
                                new MoRef(StoragePod.class, dsCluster)));
                clonedDisks[i].setDeviceKey(disks[i].getDeviceKey());
                clonedDisks[i].setCapacityInKb(disks[i].getCapacityInKb());
            } else {
                // Shared by reference; a disk without a cluster id never meets the apply step's
                // cluster check, so it is not changed.
                clonedDisks[i] = disks[i];
            }
        }
        return clonedDisks;
    }

    /**
     * Builds a new path only when a cluster is set, so setting the datastore on the copy leaves
     * the original config location as it was.
     */
    private DatastorePath deepCloneConfigPath() {
        DatastorePath configFileLocation = vmSpec != null
                ? vmSpec.getConfigFileLocation()
                : vmEntity.getConfigFileLocation();
        String dsCluster = getDsCluster(configFileLocation);
        if (dsCluster != null) {
            configFileLocation = new ExtendedDatastorePath(
                    configFileLocation.getDatastore(),
                    null,
                    null,
                    new MoRef(StoragePod.class, dsCluster));
        }
        return configFileLocation;
    }

    /**
     * Points vmSpec at the copy, so applyRecommendations writes into it, then puts the original
     * back. The copy is always non-null, so the spec branches run even when the real data is the
     * entity.
     */
    private void applyRecommendationsToSpec(VirtualMachine.VcReplicationVmSpec vmSpecToValidate)
            throws DatastoreClusterTargetFault {
        VirtualMachine.VcReplicationVmSpec temp = vmSpec;
        vmSpec = vmSpecToValidate;
        applyRecommendations();
        vmSpec = temp;
    }

    /**
     * Reduces DRS faults to a single cause. It returns null if any per-VM fault is not
     * NoDiskSpace. For example, faults [NoDiskSpace, NoDiskSpace] give a new NoDiskSpace for this
     * pod, while [NoDiskSpace, another fault] give null.
     */
    private Exception getDrsFailureCause(DrsFaults drsFaults) {
        if (drsFaults != null && drsFaults.getFaultsByVm() != null) {
            for (DrsFaults.FaultsByVm faultByVm : drsFaults.getFaultsByVm()) {
                if (faultByVm.getFault() != null) {
                    for (Exception vmFault : faultByVm.getFault()) {
                        if (!(vmFault instanceof NoDiskSpace)) {
                            return null;
                        }
                    }
                }
            }
        }
        // Also reached when there are no faults at all, so an empty fault list is reported as
        // insufficient disk space.
        NoDiskSpace noDiskSpaceFault = new NoDiskSpace("", storagePodMor.getValue());
        noDiskSpaceFault.setMessage("Insufficient disk space");
        return noDiskSpaceFault;
    }

    /**
     * Builds a create-type placement request scoped to this pod. A minimal VM config (one CPU, 1
     * MB of memory, empty file info) carries the disks, so the result depends only on disk sizes
     * and layout.
     */
    private StoragePlacementSpec createPlacementSpec() {
        // Specify disk layout spec
        StoragePlacementSpec placementSpec = new StoragePlacementSpec();
        placementSpec.setFolder(storagePodMor);
        placementSpec.setType(StoragePlacementSpec.PlacementType.create.toString());

        PodSelectionSpec.VmPodConfig initialVmConfig = new PodSelectionSpec.VmPodConfig();
        initialVmConfig.setStoragePod(storagePodMor);

        // Create a mock config spec using which SDRS will figure out disk layout
        ConfigSpec configSpec = new ConfigSpec();
        FileInfo file = new FileInfo();
        configSpec.setFiles(file);
        configSpec.setNumCPUs(1);
        configSpec.setMemoryMB(1L);

        // collect device specs and locators for the disks to be placed in the cluster
        List<VirtualDeviceSpec> virtualDeviceSpecs = new ArrayList<>();
        List<PodSelectionSpec.DiskLocator> diskLocators = new ArrayList<>();

        // Fills both lists together, so every device change has a disk locator with the same
        // negative id.
        buildDiskSpecs(virtualDeviceSpecs, diskLocators);

        // create an array and set in configSpec
        configSpec.setDeviceChange(virtualDeviceSpecs.toArray(new VirtualDeviceSpec[0]));
        initialVmConfig.setDisk(diskLocators.toArray(new PodSelectionSpec.DiskLocator[0]));
        placementSpec.setConfigSpec(configSpec);

        // Specify the pod selection spec
        PodSelectionSpec podSelectionSpec = new PodSelectionSpec();
        // The initial VM config lists the disks to place; the pod selection also names this pod as
        // the only target.
        podSelectionSpec.setInitialVmConfig(new PodSelectionSpec.VmPodConfig[] {initialVmConfig});
        podSelectionSpec.setStoragePod(storagePodMor);
        placementSpec.setPodSelectionSpec(podSelectionSpec);
        return placementSpec;
    }

    /**
     * Adds only disks whose target cluster is this pod and whose datastore is still blank. Disks
     * bound for another cluster, or already placed, are left out of the request.
     */
    private void buildDiskSpecs(
            List<VirtualDeviceSpec> virtualDeviceSpecs,
            List<PodSelectionSpec.DiskLocator> diskLocators) {
        if (vmSpec == null) {
            for (DiskEntity disk : vmEntity.getDisks()) {
                String dsCluster = disk.getDestinationDsClusterMoId();
                if (storagePodMor.getValue().equals(dsCluster)
                        && shouldBePlacedToADsCluster(dsCluster, disk.getDatastoreMoId())) {
                    addDiskToSpecs(disk.getDeviceKey(), disk.getDestinationDiskType(), disk.getCapacityInBytes(),
                            virtualDeviceSpecs, diskLocators);
                }
            }
        } else {
            for (Disk disk : vmSpec.getDisks()) {
                String dsCluster = getDsCluster(disk.getDestination());
                if (storagePodMor.getValue().equals(dsCluster)
                        && shouldBePlacedToADsCluster(dsCluster, disk.getDestination().getDatastore().getValue())) {
                    // Spec sizes are in KB and are turned into bytes; for example 1048576 KB
                    // becomes 1073741824 bytes.
                    addDiskToSpecs(disk.getDeviceKey(), disk.getVirtualDiskType(), disk.getCapacityInKb() * 1024L,
                            virtualDeviceSpecs, diskLocators);
                }
            }
        }
    }

    /**
     * Describes one new disk twice, as a disk locator for pod selection and as an add-and-create
     * device change, both keyed by the negated device key.
     */
    private void addDiskToSpecs(
            int deviceKey,
            String virtualDiskType,
            Long capacityInBytes,
            List<VirtualDeviceSpec> virtualDeviceSpecs,
            List<PodSelectionSpec.DiskLocator> diskLocators) {
        // Device key 2000 gives id -2000 and file name "Disk-2000"; applyActionToDisk negates the
        // returned disk id again to find the disk.
        int id = -deviceKey;
        // Set the virtual disk backing
        VirtualDisk.FlatVer2BackingInfo backing = new VirtualDisk.FlatVer2BackingInfo();
        backing.setFileName("Disk" + id);
        // Only the value "thin" turns on thin provisioning; every other type, null included, is
        // placed as thick.
        backing.setThinProvisioned(VirtualDiskManager.VirtualDiskType.thin.name().equals(virtualDiskType));
        backing.setDiskMode("persistent");
        diskLocators.add(new PodSelectionSpec.DiskLocator(id, "", backing, null));

        // Create the virtual disk specification object
        VirtualDisk virtualDisk = new VirtualDisk();
        virtualDisk.setCapacityInBytes(capacityInBytes);
        virtualDisk.setKey(id);
        virtualDisk.setBacking(backing);
        VirtualDeviceSpec virtualDeviceSpec = new VirtualDeviceSpec(
                VirtualDeviceSpec.Operation.add,
                VirtualDeviceSpec.FileOperation.create,
                virtualDisk,
                null,
                null,
                null,
                null
        );

        virtualDeviceSpecs.add(virtualDeviceSpec);
    }

    /**
     * Writes the first recommendation's datastores into vmSpec, or into vmEntity when vmSpec is
     * null. It does nothing when computeRecommendations has not produced recommendations.
     */
    public void applyRecommendations() throws DatastoreClusterTargetFault {
        if (drsResult == null || drsResult.getRecommendations() == null) {
            return;
        }
        if (drsResult == null || drsResult.getRecommendations() == null || drsResult.getRecommendations().length == 0) {
            // It shouldn't ever happen
            DatastoreClusterTargetFault dscFault = new DatastoreClusterTargetFault();
            dscFault.setMessage("No recommendations found");
            dscFault.setDsCluster(storagePodMor);
            throw dscFault;
        }
        // Only the first recommendation is used; any others are ignored.
        Recommendation firstRec = drsResult.getRecommendations()[0];
        Action[] action = firstRec.getAction();
        for (Action action1 : action) {
            // We only expect StoragePlacementAction
            if (action1 instanceof StoragePlacementAction) {
                applyAction((StoragePlacementAction) action1);
            }
        }
    }

    /**
     * An action with disk locators moves disks; one without them places the VM home (config files)
     * on the relocate spec's datastore.
     */
    private void applyAction(StoragePlacementAction action) {
        RelocateSpec.DiskLocator[] relocationDisks = action.getRelocateSpec().getDisk();
        if (relocationDisks != null) {
            for (RelocateSpec.DiskLocator rDisk : relocationDisks) {
                applyActionToDisk(rDisk);
            }
        } else {
            applyActionToVmHome(action);
        }
    }

    /**
     * Maps a returned disk id back to the disk it came from by negating it, and updates that disk
     * only if it still targets this pod with a blank datastore. This repeats the filter in
     * buildDiskSpecs.
     */
    private void applyActionToDisk(RelocateSpec.DiskLocator rDisk) {
        ManagedObjectReference targetDs = rDisk.getDatastore();
        if (vmSpec != null) {
            Disk[] disks = vmSpec.getDisks();
            for (Disk specDisk : disks) {
                String dsCluster = getDsCluster(specDisk.getDestination());
                if (specDisk.getDeviceKey() == -rDisk.getDiskId()
                        && storagePodMor.getValue().equals(dsCluster)
                        && shouldBePlacedToADsCluster(dsCluster, specDisk.getDestination().getDatastore().getValue())) {
                    // Changes the destination object in place; with a real spec that changes the
                    // caller's spec, and during validation it changes the copy.
                    specDisk.getDestination().setDatastore(targetDs);
                    break;
                }
            }
        } else {
            // Collectors.toMap throws IllegalStateException if two disk entities share a device
            // key.
            Map<Integer, DiskEntity> dbDisks = vmEntity.getDisks().stream()
                    .collect(Collectors.toMap(DiskEntity::getDeviceKey, Function.identity()));
            DiskEntity dbDisk = dbDisks.get(-rDisk.getDiskId());
            if (dbDisk != null
                    && storagePodMor.getValue().equals(dbDisk.getDestinationDsClusterMoId())
                    && shouldBePlacedToADsCluster(dbDisk.getDestinationDsClusterMoId(), dbDisk.getDatastoreMoId())) {
                // The entity keeps both the datastore moid and the UUID taken from the datastore
                // URL.
                dbDisk.setDestinationDatastoreMoid(targetDs.getValue());
                dbDisk.setDatastoreUUID(getDsUuid(targetDs));
            }
        }
    }

    /**
     * Uses the last segment of the datastore URL as the UUID. String.split drops trailing empty
     * strings, so for a URL that ends in "/X/" the result is "X".
     */
    private String getDsUuid(ManagedObjectReference destination) {
        Datastore ds = vcView.createStub(Datastore.class, destination);
        String dsUrl = ds.getInfo().getUrl();
        String[] split = dsUrl.split("/");
        return split[split.length - 1];
    }

    /**
     * Places the VM config files only when their cluster is this pod and their datastore is blank;
     * otherwise the action is ignored.
     */
    private void applyActionToVmHome(StoragePlacementAction action) {
        ManagedObjectReference targetDs = action.getRelocateSpec().getDatastore();
        if (vmSpec == null) {
            String dbDsCluster = vmEntity.getDestConfigFilesDatastoreClusterMoId();
            if (storagePodMor.getValue().equals(dbDsCluster) && shouldBePlacedToADsCluster(dbDsCluster, vmEntity.getDatastoreMoId())) {
                vmEntity.setConfigFilesDatastoreMoid(targetDs.getValue());
                vmEntity.setDatastoreUUID(getDsUuid(targetDs));
            }
        } else {
            String specDsCluster = getDsCluster(vmSpec.getConfigFileLocation());
            if (storagePodMor.getValue().equals(specDsCluster)
                    && shouldBePlacedToADsCluster(specDsCluster, vmSpec.getConfigFileLocation().getDatastore().getValue())) {
                vmSpec.getConfigFileLocation().setDatastore(targetDs);
            }
        }
    }

    /**
     * @return -- hosts connected to the datastores of the datastore cluster.
     * For scale-out groups only hosts running an enabled hbrsrvuw server
     * (or the group's host-based server) are returned.
     * @throws DatastoreClusterTargetFault if list of hosts is empty
     */
    private Set<ManagedObjectReference> getSupportedHosts() throws DatastoreClusterTargetFault {
        // Ids of hosts that run a replication server; used only for scale-out groups.
        Set<ManagedObjectReference> supportedHosts = new HashSet<>();
        Set<String> hbrsrvuwHosts = new HashSet<>();
        boolean isScaleOut = group.getEntity().isScaleOut();
        if (isScaleOut) {
            // A host-based server on the group restricts placement to its own host; otherwise any
            // host with an enabled hbrsrvuw server qualifies.
            HbrServerEntity hbrServer = group.getEntity().getHbrServer();
            if (hbrServer != null && hbrServer.isHostBased()) {
                hbrsrvuwHosts.add(hbrServer.getHostId());
            } else {
                hbrsrvuwHosts.addAll(hbrService.getEnabledHbrsrvuwEntities(null).stream()
                        .map(HbrServerEntity::getHostId)
                        .collect(Collectors.toSet()));
            }
        }
        StoragePod pod = vcView.createStub(StoragePod.class, storagePodMor);
        // Gathers every host that mounts any datastore in the pod. For scale-out a host is kept
        // only if its MoRef value matches a server host id; for example, datastores mounted on
        // host-1 and host-2, with a server only on host-2, give {host-2}.
        for (ManagedObjectReference dsMor : pod.getChildEntity()) {
            Datastore ds = vcView.createStub(Datastore.class, dsMor);
            Arrays.stream(ds.getHost())
                    .map(host -> host.key)
                    .forEach(hostMor -> {
                        if (!isScaleOut || hbrsrvuwHosts.contains(hostMor.getValue())) {
                            supportedHosts.add(hostMor);
                        }
                    });
        }

        // An empty set fails here, so the host loop always runs at least once.
        if (supportedHosts.isEmpty()) {
            DatastoreClusterTargetFault dscFault = new DatastoreClusterTargetFault();
            dscFault.setOriginalMessage("Failed to find a compatible host");
            dscFault.setDsCluster(storagePodMor);
            throw dscFault;
        }
        return supportedHosts;
    }

    /**
     * Lists the clusters the VM still needs placement in, reading from the spec when given and
     * from the entity otherwise. Duplicates fold in the set, so a VM with three disks in one
     * cluster yields one entry.
     */
    public static Set<ManagedObjectReference> getNewDsClusters(
            VirtualMachineEntity vmEntity,
            VirtualMachine.VcReplicationVmSpec vmSpec) {
        if (vmSpec == null){
            return getNewDbDsClusters(vmEntity);
        } else {
            return getNewSpecDsClusters(vmSpec);
        }
    }

    private static Set<ManagedObjectReference> getNewDbDsClusters(VirtualMachineEntity vmEntity) {
        Set<ManagedObjectReference> datastoreClusters = new HashSet<>();
        String vmDsCluster = vmEntity.getDestConfigFilesDatastoreClusterMoId();
        // The VM home counts when it names a cluster but has no datastore yet.
        if (shouldBePlacedToADsCluster(vmDsCluster, vmEntity.getDatastoreMoId())) {
            datastoreClusters.add(new MoRef(StoragePod.class, vmDsCluster));
        }
        for (DiskEntity disk : vmEntity.getDisks()) {
            String dsCluster = disk.getDestinationDsClusterMoId();
            // Here the blank test uses the disk's destination datastore moid.
            if (shouldBePlacedToADsCluster(dsCluster, disk.getDestinationDatastoreMoid())) {
                datastoreClusters.add(new MoRef(StoragePod.class, dsCluster));
            }
        }
        return datastoreClusters;
    }

    private static Set<ManagedObjectReference> getNewSpecDsClusters(VirtualMachine.VcReplicationVmSpec vmSpec) {
        Set<ManagedObjectReference> datastoreClusters = new HashSet<>();
        DatastorePath configFilePath =  vmSpec.getConfigFileLocation();
        // A plain DatastorePath gives a null cluster id, so it never counts.
        if (shouldBePlacedToADsCluster(getDsCluster(configFilePath), configFilePath.getDatastore().getValue())) {
            datastoreClusters.add(new MoRef(StoragePod.class, getDsCluster(configFilePath)));
        }
        if (vmSpec.getDisks() != null){
            for (Disk specDisk : vmSpec.getDisks()) {
                DatastorePath diskPath = specDisk.getDestination();
                if (shouldBePlacedToADsCluster(getDsCluster(diskPath), diskPath.getDatastore().getValue())) {
                    datastoreClusters.add(new MoRef(StoragePod.class, getDsCluster(diskPath)));
                }
            }
        }
        return datastoreClusters;
    }

    /**
     * @return null if path is not extended datastore path.
     */
    public static String getDsCluster(DatastorePath path) {
        // Returns the cluster MoRef value only for an ExtendedDatastorePath that carries a cluster
        // reference.
        if (path instanceof ExtendedDatastorePath
                && ((ExtendedDatastorePath)path).getDsCluster() != null) {
            return ((ExtendedDatastorePath)path).getDsCluster().getValue();
        }
        return null;
    }

    /**
     * True only when a cluster id is set and the datastore is blank, so an item is placed once.
     * For example ("group-p1", "") gives true, while ("group-p1", "datastore-5") and (null, "")
     * give false.
     */
    private static boolean shouldBePlacedToADsCluster(String dsClusterMoId, String specVmDatastore) {
        if (StringUtils.isBlank(specVmDatastore)
                && StringUtils.isNotBlank(dsClusterMoId)) {
            return true;
        }

        return false;
    }
}
