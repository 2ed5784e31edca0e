/*
 * Runs one reconfiguration of a primary replication group as a task and reports any failure as a
 * ReconfigureReplicationFault. go() normalizes the requested spec, optionally locks the group and
 * validates it. reconfigure() then opens the remote site's group and takes either the subclass's
 * disk-mismatch path or reconfigureInPlace. reconfigureInPlace builds a new HbrManager config,
 * lets the subclass reconfigure the secondary side first, then applies the config locally and
 * brings the disk rows into line with the difference between the stored and requested disks. The
 * fields group, remoteHms and remoteGroup are filled in that order, so later steps depend on the
 * earlier ones. The static helpers copy new locations into entities and return whether any field
 * changed.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.replication.utils.HmsVmDifference;
import com.vmware.hms.sdrs.ReplicaDiskMoveSpec;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.PathHelper;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.fault.VmReconfigurationFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable       
public abstract class ReconfigureJobImpl extends TaskRunnable{

    /**
     * All subclasses share this logger under one fixed name rather than a per-class name.
     */
    protected static final Logger log = LoggerFactory.getLogger("hms.job.Reconfigure");
    
    /**
     * Not left as passed in: go() fills in missing disk arrays, excluded disks and the LWD
     * encryption flag before anything reads it.
     */
    protected final Group.VcReplicationSpec spec;       // new spec
    protected final String groupMoId;
    /**
     * Carries the internalLocking, isAdminUser and validateSimpleSpecSettings flags. These decide
     * locking, which server views are used, and what getTaskInfo reports.
     */
    private final PrimaryGroupImpl.ReconfigureSettings reconfigureSettings;

    /**
     * Stays null until validate() loads it. go(), reconfigure() and reconfigureVirtualMachine all
     * read it afterwards, so validate must run first.
     */
    private PrimaryGroupImpl<?> group;

    /**
     * Set by reconfigure() before either subclass path runs, so subclass hooks can use it to reach
     * the peer group on the destination site.
     */
    protected Group remoteGroup;
    protected HmsServerView remoteHms;
    
    @Autowired
    private LocksManager locksManager;
    @Autowired
    private VMCryptConfigurer vmCryptConfigurer;
    @Autowired
    protected ServerRegistryHms serverRegistry;
    @Autowired
    private ChangeMonitor changeMonitor;
    @Autowired
    private GroupFactory groupFactory;
    @Autowired
    private PrimaryGroupRepository primaryGroupRepository;
    @Autowired
    private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;
    @Autowired 
    private DiskRepository diskRepository;
    @Autowired
    private HbrServerInfoRepository hbrServerInfoRepository;
    /**
     * Passed to getDisksThatChangedTheirLocation when secondary VM info is present.
     */
    @Autowired
    private DatastoreInfoMap datastoreInfoMap;


    /**
     * Only stores its arguments. Dependencies are injected separately, and no check runs until
     * go().
     */
    public ReconfigureJobImpl(String groupMoId, Group.VcReplicationSpec spec, 
            PrimaryGroupImpl.ReconfigureSettings reconfigureSettings) {
        this.groupMoId = groupMoId;
        this.spec = spec;
        this.reconfigureSettings = reconfigureSettings;
    }

    @Override
    public void go() throws Exception {
        VirtualMachine.VcReplicationVmSpec[] vms;
        String msg = " reconfiguration job for group " + groupMoId;  // default msg for log messages
        log.trace("Starting" + msg);

        // Every VM spec gets a non-null disk array, so later diff and iteration code never sees
        // null. Its excluded-disk list is also recomputed from the spec itself, replacing whatever
        // the caller sent.
        for(VirtualMachine.VcReplicationVmSpec vmSpec : (vms = spec.getVms())){

            if(vmSpec.getDisks() == null)
                vmSpec.setDisks(new Disk[0]);

            // Populate excluded disks in spec
            vmSpec.setExcludedDisks(ConfigHelper.DiskUtils.extractExcludedDisks(vmSpec));
        }
        log.info("Reconfiguration spec: " + spec);
        // The task is marked running before the lock is taken. From here on, every failure leaves
        // go() as a ReconfigureReplicationFault.
        task.setStateRunning();
        String lockToken = null;
        try {
            if(reconfigureSettings.internalLocking) {
                // The token is kept so the finally block can release exactly this lock. When
                // internalLocking is false the caller is expected to hold the lock, and nothing is
                // taken or released here.
                lockToken = locksManager.lock(groupMoId);
            }
            
            // Becomes true only when validation failed solely because of a disk mismatch and this
            // subclass claims it can repair it. It then routes reconfigure() to
            // reconfigureWithDiskMismatch.
            boolean fixDiskMismatch = false;
            try {
                // Any exception other than InvalidArgument passes straight to the outer catch and
                // aborts the job before the remote site is contacted.
                validate();
            } catch (InvalidArgument ia) {
                // A disk mismatch is recognized by the invalid property name
                boolean diskMismatch = "configSpec.vms.disks".equals(ia.getInvalidProperty());
                // Any other InvalidArgument, or a disk mismatch the subclass cannot fix, is
                // rethrown and wrapped below.
                if(diskMismatch && canFixDiskMismatch()) {
                    fixDiskMismatch = true;
                }
                else {
                    throw ia;
                }
            }
            
            // A null request means "keep what the group has", so the stored LWD encryption value
            // is inherited.
            if (spec.getSettings().getLwdEncryptionEnabled() == null) {
                spec.getSettings().setLwdEncryptionEnabled(group.getEntity().getLwdEncryption());
            }
            // Groups using vmcrypt always replicate with LWD encryption. For example, a request
            // with false on a vmcrypt group still ends up true.
            if (group.getEntity().isVmcrypt()) {
                spec.getSettings().setLwdEncryptionEnabled(true);
            }
            reconfigure(fixDiskMismatch);
            // Listeners are told about the group update only after reconfigure() returned without
            // throwing.
            changeMonitor.onObjectChange( new MoRef(Group.class, groupMoId), ChangeRecord.ChangeType.update);
            log.trace("Completed" + msg);
        }
        catch (Exception e) {
            String message = "Error while reconfiguring group " + groupMoId;
            log.error(message, e);
            ReconfigureReplicationFault fault;
            // An existing ReconfigureReplicationFault is rethrown unchanged, so faults already
            // built in reconfigure() are not wrapped twice.
            if( e instanceof ReconfigureReplicationFault) {
                fault = (ReconfigureReplicationFault) e;
            } else {
                // For HmsMethodFault the plain message can be null. The original message is then
                // used so the fault still carries readable text.
                String errorMsg = (e.getMessage() == null && e instanceof HmsMethodFault)? 
                        ((HmsMethodFault)e).getOriginalMessage() : e.getMessage();
                fault = new ReconfigureReplicationFault(errorMsg, spec.settings.name, groupMoId);
                fault.setMessage(errorMsg);
                fault.setFaultCause(FaultFactory.unpackFault(e));
            }
            throw fault;
        } finally {
            // Runs on success and on failure, so a lock taken above is never left held by this
            // job.
            if(reconfigureSettings.internalLocking) {
                locksManager.release(lockToken);
            }
        }
    }
    
    /*
     * Overridden by subclasses that are able to fix dislocated disks.
     */
    protected boolean canFixDiskMismatch() {
        // The base job cannot repair misplaced disks, so a disk mismatch found by validation is
        // fatal unless a subclass returns true here.
        return false;
    }
    
    /**
     * Reached only when canFixDiskMismatch returned true. A subclass that overrides one method
     * must override both, or NotImplemented surfaces wrapped as a reconfiguration fault.
     */
    protected void reconfigureWithDiskMismatch() throws Exception {
        throw new NotImplemented();
    }
    
    /**
     * Loads the group into the field and then runs the checks in order. The entity is loaded from
     * the repository first, then the commit-to-image state, the spec against reconfigureSettings,
     * and finally the group state are checked.
     */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    private void validate() throws Exception {
        group = (PrimaryGroupImpl<?>) groupFactory.loadPrimaryGroup(groupMoId);
        group.load(primaryGroupRepository);
        group.verifyNotCommittedToImage();
        group.validateReconfigSpec(spec, reconfigureSettings);
        group.checkStateForReconfiguration();
    }
    
    /**
     * Resolves the destination site's server view from the group's destination site UUID, using
     * the admin or user view per reconfigureSettings.
     */
    private void reconfigure(boolean fixDiskMismatch) throws Exception {
        remoteHms = getRemoteHmsView(group.getDestinationSiteUuid(),
                serverRegistry, reconfigureSettings.isAdminUser);
        // The local group reference is translated into the remote group's reference, so
        // remoteGroup addresses the peer group on the destination site.
        remoteGroup = (Group) remoteHms.createStub(Group.class,
                GroupMoRef.toRemoteRef(group._getRef()));

        try {
            if(fixDiskMismatch) { 
                reconfigureWithDiskMismatch();
            }
            else{
                reconfigureInPlace();
            }
        } 
        catch (Exception ex) {
            // This group-level summary becomes the fault's message, while the underlying error
            // text goes into the fault's constructor.
            String msg = "Reconfiguration for replication group '"
                    + spec.settings.name + "' (managed object ID: '" + groupMoId + "') failed.";
            log.error(msg, ex);
            ReconfigureReplicationFault fault;
            // A fault that is already a ReconfigureReplicationFault keeps its own message and
            // cause.
            if (ex instanceof ReconfigureReplicationFault) {
                fault = (ReconfigureReplicationFault) ex;
            }
            else{
                String errorMsg = (ex.getMessage() == null && ex instanceof HmsMethodFault)? 
                        ((HmsMethodFault)ex).getOriginalMessage() : ex.getMessage();
                fault = new ReconfigureReplicationFault(errorMsg, spec.settings.name,
                                                        groupMoId);
                fault.setMessage(msg);
                fault.setFaultCause(FaultFactory.unpackFault(ex));
            }
            throw fault;
        }

        // Success is set only when the chosen path returned normally. Failures skip it and
        // propagate to go().
        task.setStateSuccess();
    }
    
    /**
     * Package-visible, read-only transactional lookup of the replicated VM row by its VC managed
     * object id. reconfigureVirtualMachine uses it once the HbrManager task has succeeded.
     */
    @Transactional(readOnly = true)
    PrimaryVirtualMachineEntity findVmByVcMoidWrapper(String moId) {
        // Load the replicated vm by its VC managed object id.
        return primaryVirtualMachineRepository.findVmByVcMoId(moId);
    }
        
    /**
     * Applies the new replication config to the local VM through HbrManager and waits for the VC
     * task. On success it updates the VM and disk rows: device-key changes, storage profiles,
     * added or re-included disks, removed or newly excluded disks, and secondary locations. It
     * returns the task info; an error state is turned into a fault.
     */
    private TaskInfo reconfigureVirtualMachine(Group.Settings settings, 
            ReplicationConfigSpec newSpec, boolean replicationAlreadyEnabled,
            Group.IdSpec idSpec, VirtualMachine.VcReplicationVmSpec hmsVm, HbrManager hbrManager,
            VirtualMachine.VcReplicationVmInfo secondaryVmInfo) 
                    throws NotInitializedException, HmsException,
            ReconfigureReplicationFault, InterruptedException, ExecutionException {
        
        // A null map means the secondary returned no VM info, and offline-copy flags then come
        // from the primary disk spec. A non-null but empty map means the secondary VM has no
        // disks, so any added disk fails the match check below.
        Map<Integer, Disk> secondaryDiskMap = null;
        if (secondaryVmInfo != null) {
            secondaryDiskMap = new HashMap<>();
            if (secondaryVmInfo.getDisks() != null) {
                for (Disk secondaryHmsDisk : secondaryVmInfo.getDisks()) {
                    secondaryDiskMap.put(secondaryHmsDisk.getDeviceKey(), secondaryHmsDisk);
                }
            }
        }
        log.debug("Reconfiguring vm " + hmsVm.getVm().getValue() + " in HbrManager.");
        
        ManagedObjectReference morReconfigureTask = null;
        try {
            // replicationAlreadyEnabled is true only if retrieveReplicationConfig succeeded in
            // reconfigureInPlace. Otherwise replication is enabled afresh with the new spec.
            if (!replicationAlreadyEnabled) {
                log.info("Re-enabling replication for group:" + idSpec.vmReplicationId);
                morReconfigureTask = hbrManager.enableReplication(hmsVm.getVm(), newSpec);
            } else {
                log.info("Re-configuring replication for group:" + idSpec.vmReplicationId);
                morReconfigureTask = hbrManager.reconfigureReplication(hmsVm.getVm(), newSpec);
            }
        } catch (Exception e) {
            // Any failure to start the HbrManager call is wrapped here. reconfigure() later turns
            // it into a ReconfigureReplicationFault.
            throw new ExecutionException(e);
        }
        
        // Wait for the HbrManager task to complete
        VcServerView vcView = ConfigHelper.getLocalVcView(serverRegistry, reconfigureSettings.isAdminUser);
        // Blocks until the VC task finishes, so all database updates below reflect the final state
        // reported by HbrManager.
        TaskInfo taskResult = VcTaskMonitor.waitForCompletingTaskInfo(vcView, morReconfigureTask, "Reconfigure vm " + hmsVm.getVm());
        
        // update the database
        TaskInfo.State taskState = taskResult.getState();
        log.debug("Reconfiguration in HbrManager finished with " + taskState);
        // An error state becomes a ReconfigureReplicationFault. The cause message is empty when
        // the task carries no error object.
        if (TaskInfo.State.error == taskState) {
            Exception cause = taskResult.getError();
            String causeMessage = cause == null ? "" : cause.getMessage();
            String message = "Error while reconfiguring group " + 
                    idSpec.vmReplicationId + " in HbrManager.";
            ReconfigureReplicationFault fault = new ReconfigureReplicationFault(causeMessage,
                    spec.settings.name, groupMoId);
            fault.setMessage(message);
            fault.setFaultCause(cause);
            Exceptions.logAsErrorAndThrow(log, message, fault);
        }
        // Database rows change only when the task succeeded. Any other final state returns the
        // task info without touching the rows.
        if (TaskInfo.State.success == taskState) {
            PrimaryVirtualMachineEntity vmEntity = findVmByVcMoidWrapper(hmsVm.getVm().getValue());
            // Stored disks are keyed by DiskInfo, the same key the difference calculator and the
            // id spec disks use.
            Map<DiskInfo, DiskEntity> dbDisks = new HashMap<>();
            for (DiskEntity vmDisk : vmEntity.getDisks()){
                dbDisks.put(vmDisk.getDiskInfo(), vmDisk);
            }
            
            // The requested disk set is derived from the new id spec, one DiskInfo per IdSpecDisk.
            List<DiskInfo> vmDiskInfos = new ArrayList<>();
            for (Group.IdSpec.IdSpecDisk idSpecDisk : idSpec.diskIdSpec) {
                vmDiskInfos.add(new DiskInfo(idSpecDisk));
            }
            
            // Disks already marked removed from source are left out, so only disks still present
            // on the source are compared against the request.
            List<DiskInfo> filteredDbDisks = dbDisks
                    .entrySet()
                    .stream()
                    .filter(entry -> !entry.getValue().isRemovedFromSource())
                    .map(entry -> entry.getKey())
                    .collect(Collectors.toList());
            // The calculator sorts disks into categories: added, removed, updated, changed device
            // key, and moved between included and excluded. It does this by comparing the stored
            // disk keys and stored VM spec with the requested ones.
            HmsVmDifference.Calculator hmsVmDiffCalc = new HmsVmDifference.Calculator(filteredDbDisks, vmDiskInfos);
            VirtualMachine.VcReplicationVmSpec hmsVmInDb = vmEntity.getSpec();
            HmsVmDifference hmsVmDiff = hmsVmDiffCalc.calculateDifference(hmsVmInDb, hmsVm);
            
            // The VM-level storage profile is written only when it differs from the stored spec.
            boolean isStorageProfileUpdated = !ConfigHelper.DiskUtils.equalStorageProfileIDs(
                    hmsVmInDb.getStorageProfileId(), hmsVm.getStorageProfileId());
            if (isStorageProfileUpdated) {
                ProfileId newProfile = hmsVm.getStorageProfileId();
                vmEntity.setStorageProfileId(newProfile);
            }
            
            // throw ReconfigureFault
            if (!hmsVmDiff.getDisksWithChangedDeviceKey().isEmpty()) {
                try {
                    group.replicateVmDisksChange(hmsVmDiff.getDisksWithChangedDeviceKey()
                            .keySet()
                            .stream()
                            .map(diskInfo -> {
                                return new UpdatedDisk(diskInfo.getDeviceKey(), diskInfo.getUuid());
                            }).collect(Collectors.toSet()), false);
                } catch (Exception e) {
                    String causeMessage = e.getMessage();
                    String message = "Error while reconfiguring of replication because of updated VM disks for group " + 
                            idSpec.vmReplicationId;
                    ReconfigureReplicationFault fault = new ReconfigureReplicationFault(causeMessage,
                            spec.settings.name, groupMoId);
                    fault.setMessage(message);
                    fault.setFaultCause(e);
                    Exceptions.logAsErrorAndThrow(log, message, fault);
                }
            }
            
            // Rebuilt from the entity's disk list as it stands after the device-key step. Below,
            // it decides whether an added or included disk updates an existing row or creates a
            // new one.
            dbDisks = new HashMap<>();
            for (DiskEntity vmDisk : vmEntity.getDisks()) {
                dbDisks.put(vmDisk.getDiskInfo(), vmDisk);
            }
            
            // Update the storage profile of updated disks
            Collection<DiskInfo> keysUpdated = hmsVmDiff.getUpdatedDisks().keySet();            
            List<DiskEntity> disks = vmEntity.getDisks();
            // For updated disks only the storage profile changes. The new profile is set on the
            // instance returned by diskRepository.find for that disk's dbId.
            if (keysUpdated.size() > 0) {
                Iterator<DiskEntity> iterator = disks.iterator();
                while (iterator.hasNext()) {
                    DiskEntity diskEntity = iterator.next();
                    DiskInfo key = diskEntity.getDiskInfo();
                    String diskFile = diskEntity.getSourceDiskFileName();

                    if (keysUpdated.contains(key)) {
                        log.debug("Updating disk entity for disk [" + key + "] " + diskFile);
                        Disk updatedDiskSpec = hmsVmDiff.getUpdatedDisks().get(key);
                        
                        DiskEntity entityToUpdate = diskRepository.find(diskEntity.getDbId());
                        ProfileId oldProfile = entityToUpdate.getStorageProfileId();
                        String oldProfileId = oldProfile == null ? null : oldProfile.getUniqueId();
                        ProfileId newProfile = updatedDiskSpec.getStorageProfileId();
                        String newProfileId = newProfile == null ? null : newProfile.getUniqueId();
                        log.debug("Changing storage profile for disk [" + key + "] " + diskFile +
                                " from " + oldProfileId + " to " + newProfileId);
                        entityToUpdate.setStorageProfileId(newProfile);
                    }
                }
                log.debug("Successfully updated disk entities for disks " + keysUpdated);
            }
            
            // Added disks and disks moved from excluded to included are handled alike. If a key is
            // in both maps, putAll makes the included-disk entry win.
            Map<DiskInfo, Disk> addedOrIncluded = new HashMap<DiskInfo, Disk>(hmsVmDiff.getDisksAdded());
            addedOrIncluded.putAll(hmsVmDiff.getExcludedDisksMovedToDisks());
            // create or update disk entities to match disks added or included
            if(!addedOrIncluded.isEmpty()){ 
                for(DiskInfo diskInfo : addedOrIncluded.keySet()){
                    // find idSpec
                    Group.IdSpec.IdSpecDisk idSpecDisk  = null;
                    // Linear search for the id spec disk with the same DiskInfo. If several match,
                    // the last one is kept.
                    for (Group.IdSpec.IdSpecDisk idspecdisk : idSpec.diskIdSpec) {
                        if(diskInfo.equals(new DiskInfo(idspecdisk))){
                            idSpecDisk = idspecdisk;
                        }
                    }                
                    assert idSpecDisk != null;

                    // check if we are updating existing disk entity
                    boolean updatingDiskEntity = false;
                    // An existing row, such as one kept for a previously excluded disk, is reused
                    // and updated instead of creating a second row for the same disk.
                    DiskEntity diskEntity = dbDisks.get(diskInfo);
                    if (diskEntity == null) {
                        diskEntity = new DiskEntity();
                    } else {
                        updatingDiskEntity = true;
                    }
                    Disk disk = addedOrIncluded.get(diskInfo);
                    diskEntity.initReplicated(idSpecDisk, disk, vmEntity);
                    // When the destination gives no file name, the file-name part of the source
                    // disk's datastore path is used. If the path cannot be parsed, this only logs
                    // a warning and keeps what initReplicated set.
                    if(disk.getDestination().fileName == null){
                        PathHelper.PathComponents pc;
                        try {
                            pc = PathHelper.splitDatastorePath(idSpecDisk.getSourceDiskFileName());
                            diskEntity.setDestinationDiskFileName(pc.getFileName());
                        }
                        catch (ParseException e) {
                            log.warn("Could not parse datastore path for the disk with key: " + 
                                    idSpecDisk.getKey(), e);
                        } 
                    }
                    
                    // Offline-copy comes from the secondary's view of the disk when that view
                    // exists. A missing secondary disk for the device key means the two sides
                    // disagree, and the job fails.
                    if (secondaryDiskMap != null) {
                        Disk secondaryHmsDisk = secondaryDiskMap.get(diskEntity.getDeviceKey());
                        if (secondaryHmsDisk == null) {
                            throw new HmsRuntimeFault("Primary and secondary disk configurations do not match");
                        }
                        // Boolean.TRUE.equals treats a null flag as false, so offline copy is
                        // enabled only when explicitly set.
                        diskEntity.setOfflineCopy(Boolean.TRUE.equals(secondaryHmsDisk.getUseOfflineCopy()));
                    } else {
                        diskEntity.setOfflineCopy(Boolean.TRUE.equals(disk.getUseOfflineCopy()));
                    }
                    
                    if (updatingDiskEntity) {
                        log.debug("Updating disk entity for included disk [" + diskEntity.getDeviceKey()
                                + "] " + diskEntity.getSourceDiskFileName());
                        diskRepository.update(diskEntity);
                    } else {
                        log.debug("Creating disk entity for disk [" + diskEntity.getDeviceKey()
                                + "] " + diskEntity.getSourceDiskFileName());
                        diskRepository.create(diskEntity);
                    }
                }
                
                log.debug("Successfully created/updated disk entities for disks " + addedOrIncluded.keySet());
            }
            
            // Runs after adds and re-includes, so a disk moved between categories ends with the
            // flags of its new category.
            handleRemovedAndExcludedDisks(hmsVmDiff, vmEntity);
            
            // Each newly excluded disk gets a placeholder row: excluded, removed on target, zero
            // capacity and no offline copy. Its identity is only the device key and UUID.
            for (DiskInfo excludedKey : hmsVmDiff.getExcludedDisksAdded()) {
                DiskEntity entityToExclude = new DiskEntity();
                entityToExclude.setDeviceKey(excludedKey.getDeviceKey());
                entityToExclude.setDiskUUID(excludedKey.getUuid());
                entityToExclude.setVm(vmEntity);
                entityToExclude.setExcluded(true);
                entityToExclude.setRemovedOnTarget(true);
                entityToExclude.setCapacityInKb(0L);
                entityToExclude.setOfflineCopy(false);
                diskRepository.create(entityToExclude);
            }
            
            // With secondary info, the stored config-file location and the destination locations
            // of existing disks are brought in line with what the secondary reports.
            if (secondaryVmInfo != null) {
                changeVmConfigFileLocation(vmEntity, secondaryVmInfo);
                getDisksThatChangedTheirLocation(datastoreInfoMap, vmEntity, secondaryDiskMap, addedOrIncluded.keySet());
            }
            
            // One update notification per VM, sent after all of its disk rows were written.
            changeMonitor.onObjectChange( new MoRef(VirtualMachine.class, vmEntity.getMoValue()), ChangeRecord.ChangeType.update);
            
        }

        return taskResult;
    }
    
    /**
     * Every removed disk is also treated as excluded. For example, a removed disk D ends up
     * excluded with removedFromSource true, while a disk E moved to excluded gets
     * removedFromSource false. Both get removedOnTarget false.
     */
    private void handleRemovedAndExcludedDisks(HmsVmDifference hmsVmDiff, PrimaryVirtualMachineEntity vmEntity) {
        Set<DiskInfo> keysRemoved = new HashSet<DiskInfo>();
        keysRemoved.addAll(hmsVmDiff.getDisksRemoved().keySet());
        keysRemoved.addAll(hmsVmDiff.getExcludedDisksRemoved());
        
        Set<DiskInfo> keysExcluded = new HashSet<DiskInfo>();
        keysExcluded.addAll(hmsVmDiff.getDisksMovedToExcludedDisks().keySet());
        keysExcluded.addAll(keysRemoved);
        
        // Skips the walk over the VM's disks entirely when nothing was removed or excluded.
        if (keysExcluded.size() > 0) {
            List<DiskEntity> disks = vmEntity.getDisks();
            Iterator<DiskEntity> iterator = disks.iterator();
            while (iterator.hasNext()) {
                DiskEntity diskEntity = iterator.next();
                DiskInfo key = diskEntity.getDiskInfo();
                
                if (keysExcluded.contains(key)) {
                    boolean removed = keysRemoved.contains(key);
                    log.debug(String.format("Mark as %s disk entity for [%s] %s",
                            removed ? "removed" : "excluded", key,
                            diskEntity.getSourceDiskFileName()));
                    updateExcludedRemovedDiskEntity(diskEntity, removed);
                }
            }
            log.debug("Successfully removed disk entities for disks " + keysRemoved);
        }
    }
    
    /**
     * Loads the row fresh by dbId and updates that instance, not the list element passed in.
     */
    private void updateExcludedRemovedDiskEntity(DiskEntity diskEntity, boolean isRemoved) {
        DiskEntity updateDiskEntity = diskRepository.find(diskEntity.getDbId());
        updateDiskEntity.setRemovedFromSource(isRemoved);
        updateDiskEntity.setRemovedOnTarget(false);
        updateDiskEntity.setExcluded(true);

        diskRepository.update(updateDiskEntity);
    }
     
    
    
    
    
    
    /**
     * @return true if anything has changed
     */
    public static boolean changeVmConfigFileLocation(DatastoreInfoMap datastoreInfoMap,
            VirtualMachineEntity vmEntity, VirtualMachine.VcReplicationVmSpec newVmSpec) {
        
        // The datastore moid and the path are compared separately. Only a datastore change
        // refreshes the destination datastore UUID and datacenter from datastoreInfoMap. For
        // example, the same datastore with a new path updates only the path and returns true.
        String currentDatastore = vmEntity.getConfigFilesDatastoreMoid();
        String currentLocation = vmEntity.getConfigFilesPath();
        
        String newDatastore = newVmSpec.getConfigFileLocation().getDatastore().getValue();
        String newLocation = newVmSpec.getConfigFileLocation().getPath();
        boolean result = false;
        
        if (!StringUtil.equalStrings(newDatastore, currentDatastore)) {
            result = true;
            String datastoreUuid = datastoreInfoMap.getDatastoreUuid(newDatastore);
            String datacenter = datastoreInfoMap.getParentDatacenterMoId(newDatastore);
            vmEntity.setConfigFilesDatastoreMoid(newDatastore);
            vmEntity.setDestinationConfigFilesDatastoreUuid(datastoreUuid);
            vmEntity.setDestinationConfigFilesDatacenter(datacenter);
        }
        
        if (!StringUtil.equalStrings(newLocation, currentLocation)) {
            result = true;
            vmEntity.setConfigFilesPath(newLocation);
        }
        
        return result;
    }
    
    public static boolean changeVmConfigFileLocation(VirtualMachineEntity vmEntity,
            VirtualMachine.VcReplicationVmInfo secondaryVmInfo) {
        
        // The secondary-info variant also tracks the datastore cluster but never touches UUID or
        // datacenter. Its cluster comparison has no null guard, unlike changeDiskFilesLocation.
        String currentDatastore = vmEntity.getConfigFilesDatastoreMoid();
        String currentLocation = vmEntity.getConfigFilesPath();
        String currentDsCluster = vmEntity.getDestConfigFilesDatastoreClusterMoId();
        
        String newDatastore = secondaryVmInfo.getConfigFileLocation().getDatastore().getValue();
        String newLocation = secondaryVmInfo.getConfigFileLocation().getPath();
        String newDsCluster = DatastoreRecommender.getDsCluster(secondaryVmInfo.getConfigFileLocation());
        
        boolean result = false;
        
        if (!StringUtil.equalStrings(newDatastore, currentDatastore)) {
            result = true;
            vmEntity.setConfigFilesDatastoreMoid(newDatastore);
        }
        
        if (!StringUtil.equalStrings(newLocation, currentLocation)) {
            result = true;
            vmEntity.setConfigFilesPath(newLocation);
        }
        
        if (!StringUtil.equalStrings(newDsCluster, currentDsCluster)) {
            result = true;
            vmEntity.setDestConfigFilesDatastoreClusterMoId(newDsCluster);
        }
        
        return result;
    }
    
    public static boolean changeDiskFilesLocation(DatastoreInfoMap datastoreInfoMap,
            DiskEntity disk, Disk newDiskSpec, boolean updateUuidInfo) {
        
        // Compares datastore, path, file name and datastore cluster one by one. UUID and
        // datacenter are refreshed only when updateUuidInfo is true and the datastore changed. A
        // null new cluster never overwrites the stored one.
        String currentDatastore = disk.getDestinationDatastoreMoid();
        String currentLocation = disk.getDestinationPath();
        String currentFileName = disk.getDestinationDiskFileName();
        String currentDsCluster = disk.getDestinationDsClusterMoId();
        
        String newDatastore = newDiskSpec.getDestination().getDatastore().getValue();
        String newLocation = newDiskSpec.getDestination().getPath();
        String newFileName = newDiskSpec.getDestination().getFileName();
        String newDsCluster = DatastoreRecommender.getDsCluster(newDiskSpec.getDestination());
        
        boolean result = false;
        
        if (!StringUtil.equalStrings(newDatastore, currentDatastore)) {
            result = true;
            disk.setDestinationDatastoreMoid(newDatastore);
            if (updateUuidInfo) {
                String datastoreUuid = datastoreInfoMap.getDatastoreUuid(newDatastore);
                String datacenter = datastoreInfoMap.getParentDatacenterMoId(newDatastore);
                disk.setDestinationDatastoreUuid(datastoreUuid);
                disk.setDestinationDatacenter(datacenter);
            }
        }
        
        if (!StringUtil.equalStrings(newLocation, currentLocation)) {
            result = true;
            disk.setDestinationPath(newLocation);
        }
        
        if (!StringUtil.equalStrings(newFileName, currentFileName)) {
            result = true;
            disk.setDestinationDiskFileName(newFileName);
        }
        
        if (newDsCluster != null && !StringUtil.equalStrings(newDsCluster, currentDsCluster)) {
            result = true;
            disk.setDestinationDsClusterMoId(newDsCluster);
        }
        
        return result;
    }
    
    /**
     * Disks just added or re-included are skipped, since their rows were built from the spec in
     * this run. Every other secondary disk's location is copied onto its row without refreshing
     * UUIDs, and the changed rows are returned. An empty map returns an empty list at once.
     */
    public static List<DiskEntity> getDisksThatChangedTheirLocation(DatastoreInfoMap datastoreInfoMap,
            VirtualMachineEntity vmEntity, Map<Integer, Disk> secondaryDiskMap, Set<DiskInfo> disksAddedOrIncluded) {
        
        List<DiskEntity> result = new ArrayList<>();
        if (secondaryDiskMap.isEmpty()) {
            return result;
        }
        
        Set<Integer> diskDeviceKeysAddedOrIncluded = new HashSet<>();
        for (DiskInfo diskInfo : disksAddedOrIncluded) {
            diskDeviceKeysAddedOrIncluded.add(diskInfo.getDeviceKey());
        }
        
        for (Map.Entry<Integer, Disk> diskEntry : secondaryDiskMap.entrySet()) {
            if (diskDeviceKeysAddedOrIncluded.contains(diskEntry.getKey())) {
                continue;
            }
            
            Disk disk = diskEntry.getValue();
            DiskEntity diskEntity = findDiskEntity(vmEntity.getDisks(), disk);
            
            // Every non-added secondary disk must already have a row after reconfiguration. A
            // missing one aborts with the full disk lists in the message.
            if (diskEntity == null) {
                throw new IllegalStateException("No disk entity for disk with key "
                            + disk.getDeviceKey() + " found after entity for vm "
                            + vmEntity.getVcVmMoId() + " was reconfigured.\n" + disk
                            + "\n Replicated disks in DB:\n" + vmEntity.getDisks());
            }

            if (changeDiskFilesLocation(datastoreInfoMap, diskEntity, disk, false)) {
                result.add(diskEntity);
            }
        }
        
        return result;
    }
    
    /**
     * Matches rows by device key and returns the first match. Null is returned for a null or empty
     * list, or when no key matches.
     */
    private static DiskEntity findDiskEntity(List<DiskEntity> diskEntities, Disk disk) {
        if (diskEntities == null || diskEntities.isEmpty()) {
            return null;
        }
        
        for (DiskEntity diskEntity : diskEntities) {
            if (diskEntity.getDeviceKey() == disk.getDeviceKey()) {
                return diskEntity;
            }
        }
        
        return null;
    }
    
    @Transactional(rollbackFor = Exception.class)
    private void reconfigureInPlace() throws Exception {
        // Only the first VM spec is reconfigured on this path. The HbrManager comes from the local
        // VC view chosen by isAdminUser.
        final HbrManager hbrManager = ConfigHelper.getLocalVcView(serverRegistry, reconfigureSettings.isAdminUser).getHbrManager();
        PrimaryGroupEntity entity =
                primaryGroupRepository.find(groupMoId);
        ReplicationConfigSpec newHbrFilterSpec = null;
        VirtualMachine.VcReplicationVmSpec newVmSpec = spec.getVms()[0];
        ManagedObjectReference vcVmRef = newVmSpec.getVm();
        
        ReplicationConfigSpec currentHbrFilterSpec = null;
        boolean replicationAlreadyEnabled = false;
        // A successful retrieve means replication is currently configured on the VM.
        // ReplicationVmConfigFault instead rebuilds the current spec from the stored entity and
        // leaves replicationAlreadyEnabled false, so enableReplication is used later.
        try {
            currentHbrFilterSpec =
                    hbrManager.retrieveReplicationConfig(vcVmRef);
            replicationAlreadyEnabled = true;
        } catch(ReplicationVmConfigFault fault) {
            currentHbrFilterSpec = AggregateReconfigureWorkflow.rebuildHbrFilterSpec(entity, vcVmRef, fault, serverRegistry, reconfigureSettings.isAdminUser);
        } catch (Exception ex) {
            throw new ExecutionException(ex);
        }
        
        // Always uses the admin VC gateway to read the VM's config file path, and copies its file
        // name into the new spec's config file location.
        com.vmware.vim.binding.vim.VirtualMachine vm = serverRegistry.getAdminVcGateway().getVirtualMachine(vcVmRef);
        DatastorePath vmx = serverRegistry.getAdminVcGateway().getVirtualMachineConfigFilePath(vm);
        newVmSpec.getConfigFileLocation().setFileName(vmx.getFileName());
        // The remote group's paused state is passed into the new HbrManager spec, so the local
        // config matches the secondary's paused state.
        boolean isPausedOnSecondary = remoteGroup.isPaused();
        // The replication id handed to HbrManager is the group moId with its suffix stripped.
        String replicationId = GroupMoRef.stripSuffix(groupMoId);
        newHbrFilterSpec = ConfigHelper.buildReplicationConfigSpec(spec.settings.rpo, 
                spec.settings.quiesceGuestEnabled, spec.settings.networkCompressionEnabled,
                spec.settings.dataSetsReplicationEnabled,
                newVmSpec, currentHbrFilterSpec, replicationId, isPausedOnSecondary);

        // The id spec describing disks and ids is derived from the new VM spec and the freshly
        // built HbrManager spec. The secondary and the local database update both use it.
        Group.IdSpec newIdSpec = ConfigHelper.buildIdSpecFromNewSpec(newVmSpec,
                newHbrFilterSpec, serverRegistry, log, reconfigureSettings.isAdminUser);

        
        String vcVmId = vcVmRef.getValue();
        
        // Encryption keys are set on the disk id specs before they are sent to the secondary
        // below.
        vmCryptConfigurer.setVMCryptEncryptionKeys(newIdSpec.getDiskIdSpec(), spec, reconfigureSettings.isAdminUser);
        
        log.debug("reconfigureSecondaryReplicationGroup begin");
        
        // The secondary side is reconfigured before the local HbrManager. Its returned VM info
        // drives offline-copy flags and location updates in reconfigureVirtualMachine.
        List<VirtualMachine.VcReplicationVmInfo> secondaryVcVms = reconfigureSecondaryReplicationGroup(new Group.IdSpec[] { newIdSpec });

        log.debug("reconfigureSecondaryReplicationGroup end");
        
        // A null result from the subclass means there is no secondary VM info. A non-null list
        // that lacks this VM counts as a mismatch.
        Map<String, VirtualMachine.VcReplicationVmInfo> secondaryVmInfoMap = null;
        if (secondaryVcVms != null) {
            secondaryVmInfoMap = new HashMap<>();
            for (VirtualMachine.VcReplicationVmInfo hmsVmInfo : secondaryVcVms) {
                secondaryVmInfoMap.put(hmsVmInfo.getVm().getValue(), hmsVmInfo);
            }
        }

        VirtualMachine.VcReplicationVmInfo secondaryVmInfo = null;
        if (secondaryVmInfoMap != null) {
            secondaryVmInfo = secondaryVmInfoMap.get(vcVmId);
            if (secondaryVmInfo == null) {
                throw new HmsRuntimeFault("Primary and secondary VM configurations do not match");
            }
        }
        
        Group.Settings settings = spec.getSettings();
        TaskInfo reconfigResult = reconfigureVirtualMachine(settings, newHbrFilterSpec, replicationAlreadyEnabled, 
                newIdSpec, newVmSpec, hbrManager, secondaryVmInfo);
        // A null result or an error state is reported as a VmReconfigurationFault naming the group
        // and the VM. The cause message is empty when no error object exists.
        if (reconfigResult == null || TaskInfo.State.error == reconfigResult.getState()) {
            String msg = "Reconfiguration at local site for replication group '"
                + settings.getName() + "' (managed object ID: '"
                + groupMoId + "'), virtual machine with managed object ID: '" +
                vcVmId +
                "' failed.";
            Exception cause = reconfigResult==null? null : reconfigResult.getError();
            String causeMessage = cause == null ? "" : cause.getMessage();
            VmReconfigurationFault fault = new VmReconfigurationFault(causeMessage, settings.getName(), groupMoId, vcVmId);
            fault.setMessage(msg);
            fault.setFaultCause(cause);
            Exceptions.logAsErrorAndThrow(log, msg, fault);
        }
        // update version of the group
        entity.updateVersion();
    }
    
    /**
     * Rebuilds the HbrManager spec from stored group data, which requires stored HBR server info.
     * The port defaults to the stored traffic port, else the default traffic port.
     */
    public static ReplicationConfigSpec rebuildHbrFilterSpec(PrimaryGroupEntity entity,
            ServerRegistryHms serverRegistry, boolean useAdminViews, String vcVmId) throws GroupNotConfiguredFault {

        boolean useLwdEcryption = entity.getLwdEncryption();
        ReplicationConfigSpec currentSpec = entity.buildHbrFilterSpec();
        HbrServerInfoEntity hbrServerInfoEntity = entity.getHbrServerInfoEntity();
        if (hbrServerInfoEntity == null) {
            throw new GroupNotConfiguredFault("The replication group has never been successfully configured.", entity.getName(), entity.getMoValue()); 
        }
        
        VcGateway vcGateway = serverRegistry.getAdminVcGateway(useAdminViews);
        String replDestination = hbrServerInfoEntity.getResolvedReplicationTrafficAddress();
        int replPort = hbrServerInfoEntity.getReplTrafficPort() != null ? hbrServerInfoEntity.getReplTrafficPort() : ReplicationPort.DEFAULT_TRAFFIC.port();
        String hbrSrvThumb = hbrServerInfoEntity.getThumbprint();
        // With LWD encryption the encrypted default port and the stored thumbprint are used.
        // Scale-out without LWD uses the plain default port and a fixed thumbprint constant.
        // Either way the VC gateway then checks and enables replication network encryption on the
        // spec.
        if (useLwdEcryption || entity.isScaleOut()) {
            replPort = useLwdEcryption ? ReplicationPort.DEFAULT_ENCRYPTED_TRAFFIC.port() : ReplicationPort.DEFAULT_TRAFFIC.port();
            hbrSrvThumb = useLwdEcryption ? hbrSrvThumb : "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855";
            vcGateway.checkAndEnableReplicationNetEncryption(replDestination, replPort, 
                                hbrSrvThumb, currentSpec, vcVmId);
        } else {
            // The remaining case only sets the port on the spec and leaves network encryption as
            // built from the entity.
            currentSpec.setPort(replPort);
        }
        return currentSpec;
    }

    /**
     * Subclass hook that reconfigures the destination side with the new id specs. It returns the
     * secondary VM infos, or null when there are none to match against.
     */
    protected abstract List<VirtualMachine.VcReplicationVmInfo> reconfigureSecondaryReplicationGroup(
                    Group.IdSpec[] newIdSpecs) throws Exception;

    /**
     * Before comparing, the friendly root-folder name in the stored config path is rewritten
     * through folderLinksMap. A path, datastore or cluster change yields a move spec under the
     * fixed id CFGFILES-DISK-ID; a cluster change counts only when the spec names a cluster.
     */
    protected static ReplicaDiskMoveSpec checkConfigLocationChanged(
            VirtualMachineEntity vmEntity, VirtualMachine.VcReplicationVmSpec newSpec,
            Map<String, String> folderLinksMap, VcServerView vcServerView) {
        DatastorePath curPath = vmEntity.getConfigFileLocation();
        DatastorePath specPath = newSpec.getConfigFileLocation();
        
        String currentDsCluster = DatastoreRecommender.getDsCluster(curPath);
        String specDsCluster = DatastoreRecommender.getDsCluster(newSpec.getConfigFileLocation());
        
        String currentPath = DatastoreHelper.replaceRootDirFriendlyNameInPath(curPath.getDatastore().getValue(), 
                curPath.getPath(), folderLinksMap, vcServerView);
        
        boolean pathChanged = !StringUtil.equalStrings(currentPath, specPath.getPath());
        boolean datastoreChanged =
                !StringUtil.equalStrings(curPath.getDatastore().getValue(), specPath.getDatastore().getValue());
        boolean dsClusterChanged = specDsCluster != null && !StringUtil.equalStrings(currentDsCluster, specDsCluster);
        
        if (pathChanged || datastoreChanged || dsClusterChanged) {
            return new ReplicaDiskMoveSpec("CFGFILES-DISK-ID",
                    curPath.getDatastore().getValue(), curPath.getPath(), currentDsCluster,
                    specPath.getDatastore().getValue(), specPath.getPath(), specDsCluster);
        }
        
        return null;
    }
    
    /**
     * Picks the admin or the user view of the destination HMS server, registered under the given
     * site UUID.
     */
    private static HmsServerView getRemoteHmsView(UUID destinationSiteUuid, ServerRegistryHms serverRegistry, boolean isAdminUser)
            throws HmsServerNotRegistered, NumberFormatException,
            NotInitializedException, InterruptedException, ExecutionException {
        HmsServer hmsServer = serverRegistry.getHmsServer(destinationSiteUuid);
        HmsServerView remoteHmsView = null;
        if (isAdminUser) {
            remoteHmsView = (HmsServerView) hmsServer.getAdminView();
        } else {
            remoteHmsView = hmsServer.getUserView();
        }
        return remoteHmsView;
    }

    /**
     * Adds the group id and the three reconfigure flags to the base task description for logging.
     */
    @Override
    protected String getTaskInfo(){
        return new StringBuilder(super.getTaskInfo()).
            append("; groupMoId: " + groupMoId).
            append("; internalLocking: " + reconfigureSettings.internalLocking).
            append("; useAdminViews: " + reconfigureSettings.isAdminUser).
            append("; validateSimpleSpecSettings: " + reconfigureSettings.validateSimpleSpecSettings).
            toString();
    }
}
