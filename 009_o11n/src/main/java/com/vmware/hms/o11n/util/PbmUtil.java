/*
 * Resolves which storage policy applies to each disk of a virtual machine from policy-based
 * management compliance data. The usual order is getRollupComplianceResult for the VM, then
 * getProfilesFromRollupComplianceResult to load the referenced profiles by unique id, then
 * getProfilePerDiskAssignments to map disk keys to those profiles. getStoragePolicyId and
 * getStoragePolicyName read that disk map and fall back to fixed defaults when a disk has no
 * usable profile. Empty or null inputs along the way give empty results rather than exceptions.
 */
package com.vmware.hms.o11n.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbmUtil {
    private static final Logger _logger = LoggerFactory.getLogger(PbmUtil.class);

    /**
     * A null vmRef returns an empty result without contacting the compliance manager; PBMFault is
     * rethrown unchecked.
     */
    public static RollupComplianceResult getRollupComplianceResult(
            ComplianceManager  complianceManager,
            ManagedObjectReference vmRef) {

        if (vmRef == null) {
            _logger.trace("Requested compliance results with null VM.");
            return new RollupComplianceResult();
        }

        // The VM reference becomes a single-element query, so only the first returned result is
        // used.
        ServerObjectRef vmSoRef = moRefToServerObjectRef(vmRef);

        try {
            RollupComplianceResult[] complianceResults = complianceManager.fetchRollupComplianceResult(
                new ServerObjectRef[]{ vmSoRef }
            );

            _logger.trace("Compliance result received.");

            // A null or empty response is treated like no compliance data at all.
            if (complianceResults == null || complianceResults.length < 1) {
                return new RollupComplianceResult();
            }

            return complianceResults[0];
        } catch (PBMFault pbmFault) {
            throw new RuntimeException(pbmFault);
        }
    }

    /**
     * The map is keyed by profile unique id; returning early when there are no ids skips the call
     * to retrieveContent.
     */
    public static Map<String, Profile> getProfilesFromRollupComplianceResult(
            ProfileManager profileManager,
            RollupComplianceResult rollupComplianceResult) {

        _logger.trace("Get profiles information from compliance result for: {}.",
            rollupComplianceResult);

        ProfileId[] profilesToRetrieve = getProfileIdsFromRollupCompliance(rollupComplianceResult);

        if (profilesToRetrieve.length == 0) {
            _logger.trace("No profile ids found in compliance result. " +
                "Just return empty result.");

            return new HashMap<>();
        }

        _logger.trace("Get profiles info from ProfileManager for the following profile ids: {}",
            profilesToRetrieve);

        // A null array from retrieveContent leaves the map empty.
        Profile[] profiles = profileManager.retrieveContent(profilesToRetrieve);

        Map<String, Profile> result = new HashMap<>();
        if (profiles != null) {
            for (Profile profile : profiles) {
                // Profiles with a null id or a blank unique id are dropped; a duplicate unique id
                // keeps the last profile put.
                if (profile.getProfileId() != null && StringUtils.isNotBlank(profile.getProfileId().getUniqueId())) {
                    result.put(profile.getProfileId().uniqueId, profile);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Null profiles are skipped and ids are kept once per unique id in first-seen order, so
     * results with profiles A, B, A give [A, B].
     */
    public static ProfileId[] getProfileIdsFromRollupCompliance(RollupComplianceResult rollupComplianceResults) {
        _logger.trace("Get profile ids from compliance result.");
        if (rollupComplianceResults == null
                || rollupComplianceResults.result == null
                || rollupComplianceResults.result.length == 0) {

            _logger.trace("No profile assignments in compliance result: {}.", rollupComplianceResults);
            return new ProfileId[0];
        }

        List<ProfileId> profileIds = new ArrayList<>();
        // The set tracks unique ids already added, because ProfileId objects with the same id may
        // be separate instances.
        Set<String> profileIdsSet = new HashSet<>();
        _logger.trace("Get profiles from compliance result: {}.", rollupComplianceResults);

        for (ComplianceResult complianceResult : rollupComplianceResults.result) {
            if ((complianceResult.profile != null)
                    && (! profileIdsSet.contains(complianceResult.profile.uniqueId))) {
                profileIds.add(complianceResult.profile);
                profileIdsSet.add(complianceResult.profile.uniqueId);
            }
        }

        return profileIds.toArray(new ProfileId[0]);
    }

    /**
     * Returns an empty map when there are no profiles or no compliance results, because no disk
     * could then be matched.
     */
    public static Map<Integer, Profile> getProfilePerDiskAssignments(
            ManagedObjectReference vmRef,
            RollupComplianceResult rollupComplianceResult,
            Map<String, Profile> profileMap) {

        Map<Integer, Profile> diskProfileMap = new HashMap<>();

        if (profileMap == null || profileMap.size() == 0 || rollupComplianceResult == null
                || rollupComplianceResult.result == null || rollupComplianceResult.result.length == 0) {
            return diskProfileMap;
        }

        _logger.info("Loop over compliance results for VM: {}", vmRef);
        Arrays.stream(rollupComplianceResult.getResult())
            .filter(complianceResult -> {
                if (complianceResult.profile == null) {
                    _logger.trace("Compliance result with null profile is found. " +
                            "Skip additional data processing for this compliance result: {}.", complianceResult);
                    return false;
                }
                return true;
            })
            .forEach(complianceResult ->  {
                // Only entities whose objectType is the virtual disk type are mapped; any other
                // type is logged and skipped.
                if (!isVirtualDisk(complianceResult.entity)) {
                    _logger.error("Unsupported ObjectType in RollupComplianceResult: "
                            + complianceResult.entity.objectType);
                    return;
                }

                _logger.info("This compliance result is for a VM disk.");

                if (StringUtils.isBlank(complianceResult.entity.key)) {
                    _logger.warn("Entity with empty key found on a compliance result for VM: {}", vmRef);
                    return;
                }

                // The disk key is the numeric second part of the entity key, so an entity key such
                // as "x:2000" maps disk 2000; keys with no second part or a non-numeric second
                // part are skipped.
                String[] idParts = complianceResult.entity.key.split(":");
                if (idParts.length < 2 || !StringUtils.isNumeric(idParts[1])) {
                    _logger.warn("Entity with invalid key: '{}', found on a compliance result for VM: {}",
                            complianceResult.entity.key, vmRef);
                    return;
                }

                int diskKey = Integer.parseInt(idParts[1]);
                // A profile id missing from profileMap stores null for the disk, and a later
                // result with the same disk key replaces an earlier one.
                diskProfileMap.put(diskKey, profileMap.get(complianceResult.getProfile().getUniqueId()));
            });

        return diskProfileMap;
    }

    /**
     * A null reference counts as not a virtual disk.
     */
    public static boolean isVirtualDisk(ServerObjectRef soRef) {
        if (soRef != null && ServerObjectRef.ObjectType.virtualDiskId.toString().equals(soRef.objectType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No profile, a null profile id or a blank unique id all yield the same fixed default key.
     */
    public static String getStoragePolicyId(int diskKey, Map<Integer, Profile> diskProfileMap) {
        if (diskProfileMap.get(diskKey) == null
                || diskProfileMap.get(diskKey).getProfileId() == null) {

            return "dsbrowser.defaultStoragePolicy";
        }
        String storagePolicyId = diskProfileMap.get(diskKey).getProfileId().getUniqueId();

        if (!StringUtils.isNotBlank(storagePolicyId)) {
            return "dsbrowser.defaultStoragePolicy";
        }
        return storagePolicyId;
    }

    /**
     * No profile or a blank profile name yields "Datastore Default"; unlike getStoragePolicyId,
     * the profile id is not checked.
     */
    public static String getStoragePolicyName(int diskKey, Map<Integer, Profile> diskProfileMap) {
        if (diskProfileMap.get(diskKey) == null) {
            return "Datastore Default";
        }
        String storagePolicyName = diskProfileMap.get(diskKey).getName();

        if (!StringUtils.isNotBlank(storagePolicyName)) {
            return "Datastore Default";
        }
        return storagePolicyName;
    }

    /**
     * The reference value becomes the key and the type is translated, so a VirtualMachine
     * reference maps to the virtualMachine object type.
     */
    private static ServerObjectRef moRefToServerObjectRef(ManagedObjectReference moRef) {
        ServerObjectRef soRef = new ServerObjectRef();
        soRef.key = moRef.getValue();
        soRef.objectType = moRefTypeToSoRefType(moRef.getType());
        return soRef;
    }

    /**
     * Only VirtualMachine and Datastore are translated to enum names; every other type string
     * passes through unchanged.
     */
    private static String moRefTypeToSoRefType(String moRefType) {
        if ("VirtualMachine".equals(moRefType)) {
            return ServerObjectRef.ObjectType.virtualMachine.toString();
        } else if ("Datastore".equals(moRefType)) {
            return ServerObjectRef.ObjectType.datastore.toString();
        } else {
            return moRefType;
        }
    }
}
