/*
 * Implements the PBM service by calling the profile manager of an admin view of the PBM server
 * taken at construction, while the vSAN support check reads the version of the local PBM server
 * from the server registry. The encryption checks fetch profile content and hand it to
 * VMCryptProfileUtils. The native snapshot check walks a capability-based profile's sub-profiles,
 * keeps the capabilities in the VSAN namespace and looks for matching property ids. Lookup faults
 * are mostly rewrapped as PbmGatewayException, though the default-profile, existence and apply
 * methods let PBMFault pass through.
 */
package com.vmware.hms.gateway.pbm.impl;

import com.vmware.hms.gateway.VersionsUtils;
import com.vmware.hms.gateway.pbm.PbmGatewayException;
import com.vmware.hms.gateway.pbm.PbmService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.vmcrypt.VMCryptProfileUtils;
import com.vmware.jvsl.sessions.net.PbmConnectionContext;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of high level vCenter VMOMI APIs
 *
 */
public class PbmServiceImpl
        implements PbmService {

    // logger for this class
    private static final Logger LOG = LoggerFactory.getLogger(PbmServiceImpl.class);

    /**
     * Namespace and capability or property ids compared with the ids found in a profile's
     * constraints; matching is exact and case-sensitive through String.equals.
     */
    private static final String VsanCapability_NAMESPACE_ID = "VSAN";
    private static final String VsanCapability_LocalProtection_ID = "localProtection";
    private static final String VsanCapability_UseNativeSnapshots_ID = "useNativeSnapshots";
    private static final String VsanCapability_LocalProtection_localSnapshotFrequency_ID = "localSnapshotFrequency";

    //
    // PBM server
    //
    private final PbmServerView pbmView;
    /**
     * Used only by isApplyPolicySpecOnVsanSupported to reach the local PBM server, a lookup
     * separate from pbmView.
     */
    private final ServerRegistryHms serverRegistry;

    public PbmServiceImpl(PbmServer pbm, ServerRegistryHms serverRegistry) {
        // The cast requires the admin view to be a PbmServerView; otherwise construction fails
        // with ClassCastException.
        pbmView = (PbmServerView) pbm.getAdminView();
        this.serverRegistry = serverRegistry;
    }

    @Override
    public boolean isDefaultProfileEncrypted(String dsMoRef) throws PBMFault {
        // Asks for the default requirement profiles of a single datastore hub; the result may hold
        // several entries, and any encrypted one makes the answer true.
        DefaultProfileInfo[] dpis = pbmView.getPbmProfileManager().queryDefaultRequirementProfiles(
                new PlacementHub[] {new PlacementHub("Datastore", dsMoRef)});
        if (dpis != null) {
            for (DefaultProfileInfo dpi : dpis) {
                Profile defaultProfile = dpi.getDefaultProfile();
                // Entries without a default profile are skipped; each other profile is fetched
                // again by id in isProfileEncrypted, so a fault there surfaces as
                // PbmGatewayException.
                boolean isEncrypted = defaultProfile != null &&
                        isProfileEncrypted(defaultProfile.getProfileId().getUniqueId());
                if (isEncrypted) {
                    return true;
                }
            }
            return false;
        }
        // A null result from the query means no default profile, which is reported as not
        // encrypted.
        return false;
    }

    @Override
    public boolean isProfileEncrypted(String profileIdAsStr) {
        try {
            ProfileId profileId = new ProfileId(profileIdAsStr);
            // Only the first returned profile is examined; an empty or null result throws inside
            // the try, and that exception is not caught here.
            Profile[] profiles = pbmView.getPbmProfileManager().retrieveContent(new ProfileId[]{profileId});
            return VMCryptProfileUtils.isEncryptionProfile(pbmView.getPbmProfileManager(), profiles[0], null);
        } catch (PBMFault e) {
            // Only PBMFault is rewrapped with the profile id in the message; other runtime
            // failures pass through unchanged.
            throw new PbmGatewayException("Failed to obtain storage profile [" + profileIdAsStr + "] ", e);
        }
    }

    @Override
    public boolean useNativeSnapshotsEnabled(String profileId, boolean checkLocalProtectionEnabled) {
        // Blank covers null, empty and whitespace-only ids, which are rejected before any server
        // call.
        if (StringUtils.isBlank(profileId)) {
            throw new PbmGatewayException("Null or empty storage profile id", null);
        }

        // getProfile turns any failure, including a missing profile, into PbmGatewayException.
        Profile profile = getProfile(new ProfileId(profileId));

        // Each VSAN capability is tested in turn, and the first match ends the stream; a profile
        // that is not capability-based yields an empty list, so the result is false.
        return getVSANCapabilities(profile).stream().anyMatch(capabilityInstance -> {
            CapabilityMetadata.UniqueId id = capabilityInstance.getId();
            // The capability counts only when its id is useNativeSnapshots and one of its
            // constraints has a property with the same id; the property's value is never read.
            if (VsanCapability_UseNativeSnapshots_ID.equals(id.getId())) {
                ConstraintInstance[] constraints = capabilityInstance.getConstraint();
                if (constraints != null) {
                    for (ConstraintInstance constraint : constraints) {
                        PropertyInstance[] propertyInstances = constraint.getPropertyInstance();
                        if (propertyInstances != null && propertyInstances.length >= 1) {
                            for (PropertyInstance propertyInstance : propertyInstances) {
                                if (VsanCapability_UseNativeSnapshots_ID.equals(propertyInstance.getId())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Reached when the capability did not match above; for example, a localProtection
            // capability with a localSnapshotFrequency property returns true only when the flag is
            // set.
            if (checkLocalProtectionEnabled) {
                return isLocalProtectionEnabled(capabilityInstance);
            }
            return false;
        });
    }

    @Override
    public String getDefaultStorageProfileId(String datastoreId) {
        try {
            // Returns the unique id string of the datastore's default profile, or null when PBM
            // reports none.
            ProfileId profileId = pbmView.getPbmProfileManager().queryDefaultRequirementProfile(
                    new PlacementHub("Datastore", datastoreId));
            return (profileId != null) ? profileId.getUniqueId() : null;
        } catch (PBMFault pbmFault) {
            throw new PbmGatewayException("Could not get default storage policy for datastore: " + datastoreId, pbmFault);
        }
    }

    private Profile getProfile(ProfileId profileId) {
        // Every exception is caught, so a null array, an empty array at index 0 or a PBMFault all
        // surface as PbmGatewayException naming the profile id.
        try {
            Profile profile = pbmView.getPbmProfileManager()
                    .retrieveContent(new ProfileId[] { profileId })[0];
            return profile;
        } catch (Exception e) {
            throw new PbmGatewayException("Failed to obtain storage profile [" + profileId + "] ", e);
        }
    }

    @Override
    public void verifyStorageProfilesExist(Set<String> profiles) {
        // Converts each string into a ProfileId and fetches them all in one call, discarding the
        // result; a fault from the call reaches the caller unwrapped, and an empty set sends an
        // empty array.
        ProfileId[] profileIds = profiles.stream().map(ProfileId::new).toArray(ProfileId[]::new);
        pbmView.getPbmProfileManager().retrieveContent(profileIds);
    }

    /**
     * Collects the capabilities of every sub-profile whose id namespace is VSAN, in their original
     * order; any other profile or constraint shape gives an empty list.
     */
    private static List<CapabilityInstance> getVSANCapabilities(Profile profile) {
        if (!(profile instanceof CapabilityBasedProfile)) {
            return Collections.emptyList();
        }
        CapabilityBasedProfile cbp = (CapabilityBasedProfile) profile;
        CapabilityConstraints cc = cbp.getConstraints();
        // Only sub-profile constraints are walked; other constraint types yield no capabilities.
        if (cc == null || !(cc instanceof SubProfileCapabilityConstraints)) {
            return Collections.emptyList();
        } else {
            SubProfileCapabilityConstraints spcc = (SubProfileCapabilityConstraints) cc;
            SubProfileCapabilityConstraints.SubProfile[] subProfiles =
                    spcc.getSubProfiles();
            if (subProfiles == null || subProfiles.length < 1) {
                return Collections.emptyList();
            }
            List<CapabilityInstance> vsanCapabilities = new ArrayList<>();
            for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
                CapabilityInstance[] capabilityInstances = subProfile.getCapability();
                if (capabilityInstances != null && capabilityInstances.length >= 1) {
                    for (CapabilityInstance capabilityInstance : capabilityInstances){
                        CapabilityMetadata.UniqueId id = capabilityInstance.getId();
                        // Capabilities from other namespaces are dropped, so a profile whose rules
                        // all belong to other providers gives an empty list, and
                        // useNativeSnapshotsEnabled returns false.
                        if (VsanCapability_NAMESPACE_ID.equals(id.getNamespace())) {
                            vsanCapabilities.add(capabilityInstance);
                        }
                    }
                }
            }
            return vsanCapabilities;
        }
    }

    /**
     * True only for a localProtection capability that has at least one constraint property with id
     * localSnapshotFrequency; the value is not examined, and missing or empty constraint or
     * property arrays give false.
     */
    private static boolean isLocalProtectionEnabled(CapabilityInstance capabilityInstance) {
        CapabilityMetadata.UniqueId id = capabilityInstance.getId();
        if (!VsanCapability_LocalProtection_ID.equals(id.getId())) {
            return false;
        }
        ConstraintInstance[] constraints = capabilityInstance.getConstraint();
        if (constraints != null && constraints.length >= 1) {
            for (ConstraintInstance constraint : constraints) {
                PropertyInstance[] propertyInstances = constraint.getPropertyInstance();
                if (propertyInstances != null && propertyInstances.length >= 1) {
                    for (PropertyInstance propertyInstance : propertyInstances) {
                        if (VsanCapability_LocalProtection_localSnapshotFrequency_ID.equals(propertyInstance.getId())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public CompletableFuture<Boolean> isApplyPolicySpecOnVsanSupported() {
        // The future is already complete when it is returned, because the check runs synchronously
        // on the caller's thread.
        CompletableFuture<Boolean> resultFuture = new CompletableFuture<>();
        try {
            // Looks up the minimum VMODL version needed to apply policy specs on vSAN, then
            // compares it with the version id of the local PBM server's connection.
            VmodlVersion requiredMinVmodlVersion = VmodlVersionMap.Factory.getVmodlVersionMap()
                    .getVersion(VmodlVersions.getMinApplyPolicySpecOnVsan());
            String pbmVmodlVersionId =
                    ((PbmConnectionContext) ((PbmServerView) serverRegistry.getLocalPbmServer().getAdminView())
                            .getConnectionContext())
                            .getVersion()
                            .getVersionId();
            boolean result = VersionsUtils.isVersionCompatible(requiredMinVmodlVersion, pbmVmodlVersionId);
            resultFuture.complete(result);
            return resultFuture;
        } catch (ExecutionException | InterruptedException e) {
            resultFuture.completeExceptionally(e);
            return resultFuture;
        }
    }

    @Override
    public AssociateAndApplyPolicyStatus[] associateAndApplyPolicySpecOnVsan(Collection<AssociateAndApplyProfileSpec> specList) throws PBMFault {

        // Copies the collection into an array in iteration order and sends it in one call; the
        // statuses come back from PBM as they are, and PBMFault is not wrapped.
        return pbmView.getPbmProfileManager().associateAndApplyVsanEntities(
                specList.toArray(new AssociateAndApplyProfileSpec[0]));
    }
}
