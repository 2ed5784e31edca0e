/*
 * Caches directory listings of replica destination folders on datastores. The constructor browses
 * each distinct folder once: every included disk's destination, and the VM's config-files folder
 * when a VM entity is given. getDiskInfo and getConfigDiskInfo then serve lookups from the map.
 * They browse again on a miss, or when the cached listing recorded that the folder did not exist.
 * Each browse lists disk and other files through the VC connection of vcServerView, recording each
 * path and, for disks, its capacity.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.replication.utils.DatastoreFinder;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicaTargetContextCache {

    private static final Logger log = LoggerFactory.getLogger(ReplicaTargetContextCache.class);

    /**
     * Keys join the datastore mo id and path with no separator, e.g. "datastore-12" and "vm1/"
     * give "datastore-12vm1/".
     */
    private final Map<String, DisksInfo> folderContentCache;
    private final VcServerView vcServerView;
    private final List<DiskEntity> disks;

    /**
     * Browsing happens during construction, so building the cache can be slow and throws if any
     * browse fails; passing a null vm skips the config folder.
     */
    public ReplicaTargetContextCache(List<DiskEntity> disks, VcServerView vcServerView, VirtualMachineEntity vm) throws Exception {
        this.disks = disks;
        this.vcServerView = vcServerView;
        this.folderContentCache = new HashMap<>();

        for (DiskEntity d : this.disks) {
            // Excluded disks are not browsed in advance, but getDiskInfo still browses their
            // folder on demand.
            if (!d.isExcluded()) {
                String key = d.getDestinationDatastoreMoid() + d.getDestinationPath();
                // Disks sharing one folder share a single browse, because repeated keys are
                // skipped.
                if (!folderContentCache.containsKey(key)) {
                    folderContentCache.put(key, getDiskFiles(d.getDestinationDatastoreMoid(), d.getDestinationPath()));
                }
            }
        }

        if (vm != null) {
            String key = vm.getConfigFilesDatastoreMoid() + vm.getConfigFilesPath();
            if (!folderContentCache.containsKey(key)) {
                folderContentCache.put(key, getDiskFiles(vm.getConfigFilesDatastoreMoid(), vm.getConfigFilesPath()));
            }
        }
    }

    /**
     * Returns the same list passed to the constructor, not a copy.
     */
    public List<DiskEntity> getDisks() {
        return disks;
    }

    public DisksInfo getDiskInfo(DiskEntity diskEntity) throws Exception {
        return getFolderContentCached(diskEntity.getDestinationDatastoreMoid(), diskEntity.getDestinationPath());
    }

    public DisksInfo getConfigDiskInfo(VirtualMachineEntity vmEntity) throws Exception {
        return getFolderContentCached(vmEntity.getConfigFilesDatastoreMoid(), vmEntity.getConfigFilesPath());
    }

    /**
     * Synchronized so concurrent lookups do not update the map at once. A folder recorded as
     * missing is browsed again on every call, so a folder created after the last browse is picked
     * up.
     */
    private synchronized DisksInfo getFolderContentCached(String dsMoId, String dsPath) throws Exception {
        String key = dsMoId + dsPath;
        DisksInfo destFolderContent = folderContentCache.get(key);
        if (destFolderContent == null || !destFolderContent.isFolderExists()) {
            destFolderContent = getDiskFiles(dsMoId, dsPath);
            folderContentCache.put(key, destFolderContent);
        }
        return destFolderContent;
    }

    private DisksInfo getDiskFiles(String dsMoId, String path) throws Exception {
        // The message names whichever argument is null, checking the datastore id first when both
        // are null.
        if (dsMoId == null || path == null) {
            throw new IllegalArgumentException("Null "
                  + (dsMoId == null ? "datastore mo id" : "path"));
        }
        ManagedObjectReference dsRef = new MoRef(Datastore.class, dsMoId);
        // The mo id and folder path are turned into a datastore path string by the VC client's
        // formatter before browsing.
        String dsPaths = PathHelper.formatDatastorePath(((VcConnectionContext) vcServerView.getConnectionContext()).getVmomiClient(),
                                                        dsMoId, path, null);

        // query all disks inside the folder - since there might be a case of multiple disks within the same folder
        final DatastoreBrowser.VmDiskQuery vmDiskQuery = new DatastoreBrowser.VmDiskQuery();
        vmDiskQuery.setDetails(new DatastoreBrowser.VmDiskQuery.Details(false,
                                                                        true,
                                                                        true,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null));
        DatastoreBrowser.FileInfo[] fileInfos = new DatastoreFinder(vcServerView).getFiles(
              dsRef,
              dsPaths,
              null,
              vmDiskQuery,
              new DatastoreBrowser.FileInfo.Details(true,
                                                    true,
                                                    false,
                                                    false));
        // A null result from getFiles counts as a missing folder, while an empty array means the
        // folder exists but holds no matching files.
        boolean folderExists = (fileInfos != null);
        DisksInfo result = new DisksInfo(folderExists);
        if (folderExists) {
            for (DatastoreBrowser.FileInfo fileInfo : fileInfos) {
                Long capacityKb = null;
                if (fileInfo instanceof DatastoreBrowser.VmDiskInfo) {
                    // In case of non-disk files capacity will be null
                    capacityKb = ((DatastoreBrowser.VmDiskInfo) fileInfo).getCapacityKb();
                }
                // Every returned file is recorded by path, so the result lists non-disk files as
                // well as disks.
                result.addDisk(fileInfo.getPath(), capacityKb);
            }
        }
        return result;
    }
}
