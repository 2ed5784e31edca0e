/*
 * Chooses a destination file name for one disk so that it does not clash with another disk
 * replicated to the same datastore, folder and file name. The constructor splits the disk's
 * destination file name into a base name and an extension. resolveDuplicateDiskNames then scans
 * the cached disks of the replica target and acts on the first real clash. It either appends a
 * random UUID to the base name or, when that would get too long, searches for the shortest unused
 * name built from ALPHABET. Without a clash the original name is returned unchanged.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.ReplicationTargetDiskFileFullPath;
import com.vmware.jvsl.util.PathHelper;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If there are VMDKs with same full paths (path and disk name) a new unique disk name is being generated
 * for the second disk.
 */
public class DuplicateDiskProcessor {
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMOPQRSTUVWXYZ".toCharArray();
    private static final Logger log = LoggerFactory.getLogger(DuplicateDiskProcessor.class);

    // diskEntity init by the ctr
    private final DiskEntity diskEntity;
    private String fullDiskName;
    private String diskName;
    private String diskExtension;

    public DuplicateDiskProcessor(DiskEntity diskEntity) throws ParseException {
        this.diskEntity = diskEntity;
        init(diskEntity);
    }

    /**
     * Splits at the last dot, so ubuntu-1.vmdk gives diskName ubuntu-1 and diskExtension .vmdk. A
     * name with no dot makes substring throw.
     */
    private void init(DiskEntity diskEntity) throws ParseException {
        fullDiskName = ConfigHelper.DiskUtils.getDestinationDiskFileName(diskEntity);
        int index = fullDiskName.lastIndexOf(".");
        diskName = fullDiskName.substring(0, index);
        diskExtension = fullDiskName.substring(index);
    }

    private ReplicationTargetDiskFileFullPath getReplicationTargetDiskFileFullPath(DiskEntity diskEntity)
            throws ParseException {
        return new ReplicationTargetDiskFileFullPath(diskEntity.getDestinationDatastoreMoid(),
                diskEntity.getDestinationPath(), ConfigHelper.DiskUtils.getDestinationDiskFileName(diskEntity));
    }

    /**
     * @return unique diskName or null if no unique diskName can be generated in limit maxLength
     */
    private String generateDiskName(Set<String> allDiskNames, int maxAllowedDiskNameLength) {
        String newDiskName = null;
        for (int i = 1; i <= maxAllowedDiskNameLength; i++) {
            newDiskName = generateDiskNames(i, allDiskNames);
            if (newDiskName != null) {
                return newDiskName;
            }
        }
        return null;
    }

    /**
     * Generates a new name of the given length from alphanumeric characters (case sensitive (upper & lower)).
     * @return a string if a name was successfully generated, null otherwise
     */
    private String generateDiskNames(int length, Set<String> allDiskNames) {
        char[] temp = new char[length];
        Arrays.fill(temp, '0');
        char lastChar = ALPHABET[ALPHABET.length - 1];
        // Counts i in base ALPHABET.length with the lowest digit at position 0. For length 2, i=0
        // gives aa and i=1 gives ba. The initial '0' fill is always overwritten.
        for (int i=0; ;i++) {
            boolean isLast = true;
            int n = i;
            for (int k=0; k < length; k++) {
                temp[k] = ALPHABET[n % ALPHABET.length];
                n /= ALPHABET.length;
                if (temp[k] != lastChar) {
                    isLast = false;
                }
            }
            String randomGeneratedDiskName = String.valueOf(temp);
            // A candidate counts as free only if the candidate plus the extension is not among the
            // full names already in use.
            if (!allDiskNames.contains(randomGeneratedDiskName + diskExtension)) {
                log.info("Successfully generated unique disk name: " + randomGeneratedDiskName);
                return randomGeneratedDiskName;
            } else if (isLast) {
                return null;
            }
        }
    }

    /**
     * Includes the destination names of every disk, even those skipped in the clash scan, plus the
     * names already present on the datastore.
     */
    private Set<String> getAllDiskNamesAlreadyUsed(List<DiskEntity> disks, Set<String> disallowedDiskNamesOnDatastore)
            throws ParseException {
        Set<String> allDiskNames = new HashSet<>();
        for(DiskEntity disk : disks) {
            allDiskNames.add(ConfigHelper.DiskUtils.getDestinationDiskFileName(disk));
        }
        allDiskNames.addAll(disallowedDiskNamesOnDatastore);
        return allDiskNames;
    }

    /**
     * @return altered diskName (full diskName, e.g. ubuntu-1.vmdk)
     */
    public String resolveDuplicateDiskNames(ReplicaTargetContextCache replicaContextCache) throws Exception {
        // Offline copies and excluded disks keep their name without any check.
        if (diskEntity.isOfflineCopy() || diskEntity.isExcluded()) {
            return fullDiskName;
        }

        List<DiskEntity> disks = replicaContextCache.getDisks();
        ReplicationTargetDiskFileFullPath replicationTargetDiskFileFullPath = getReplicationTargetDiskFileFullPath(diskEntity);
        Set<String> disallowedDiskNamesOnDatastore = replicaContextCache.getDiskInfo(diskEntity).getAllDiskNames();
        try {
            for (DiskEntity disk : disks) {
                // Excluded disks already removed on the target, and offline copies, are ignored in
                // the clash check.
                if ((disk.isExcluded() && disk.isRemovedOnTarget()) || disk.isOfflineCopy()) {
                    continue;
                }

                ReplicationTargetDiskFileFullPath existingDiskFileFullPath = getReplicationTargetDiskFileFullPath(disk);
                // A clash needs the same datastore, path and file name on a disk with a different
                // ident. The ident check stops a disk from clashing with itself.
                if (Objects.equals(replicationTargetDiskFileFullPath, existingDiskFileFullPath) &&
                        !diskEntity.getIdent().equals(disk.getIdent())) {
                    String diskPath = disk.getDestinationPath();
                    String datastoreUuid = disk.getDestinationDatastoreUuid();
                    String diskFolderPath = PathHelper.formatDatastorePath(datastoreUuid, diskPath, null);

                    int fileNameLength = fullDiskName.length();
                    // The name budget is 1880 minus the folder path length, capped at 122. For
                    // example, a 40-character folder path leaves 1840, which is capped to 122.
                    int maxAllowedDiskNameLength = 1880 - diskFolderPath.length();
                    if (maxAllowedDiskNameLength > 122) {
                        maxAllowedDiskNameLength = 122;
                    }
                    int randomUuidLength = UUID.randomUUID().toString().length();
                    // A UUID string is 36 characters long. So ubuntu.vmdk (11 characters) gives
                    // 47, which is within 122 and takes the UUID branch. Only full names longer
                    // than 86 characters fall through to generated names.
                    if (fileNameLength + randomUuidLength > 122) {
                        Set<String> allDiskNames = getAllDiskNamesAlreadyUsed(disks, disallowedDiskNamesOnDatastore);
                        log.debug("All disk names already in use: " + allDiskNames);
                        String randomGeneratedDiskName = generateDiskName(allDiskNames, maxAllowedDiskNameLength);
                        if (randomGeneratedDiskName == null) {
                            throw new RuntimeException("Duplicate Disk exception: Hms was unable to create a unique disk name");
                        }

                        return randomGeneratedDiskName + diskExtension;
                    } else {
                        log.info("Duplication of full disk path detected: " + existingDiskFileFullPath.getPath() +
                                "/" + existingDiskFileFullPath.fileName + " already exist ");
                        // The result looks like ubuntu followed by the UUID and then .vmdk.
                        // Uniqueness here rests on the random UUID, not on the set of used names.
                        return diskName + UUID.randomUUID().toString() + diskExtension;
                    }
                }
            }

        } catch (ParseException e) {
            log.error("Error while resolving conflict with duplication of Disk Names: " + e);
            throw new RuntimeException(e);
        }
        return fullDiskName;
    }
}
