/*
 * Decides whether a storage policy profile requests encryption. It walks the capabilities of the
 * profile's sub-profiles and compares each capability namespace with the encryption capability
 * schemas fetched from the profile manager. It also follows data-service capabilities to the
 * profile they reference and checks that profile recursively. The schema list is fetched once per
 * top-level call and passed down the recursion.
 */
package com.vmware.hms.vmcrypt;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMCryptProfileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(VMCryptProfileUtils.class);

    /**
     * Namespace that marks a capability as a reference to another, data-service profile.
     */
    private static final String DATASERVICE_STORAGEPROFILE = "com.vmware.storageprofile.dataservice";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VMCryptProfileUtils() {
    }

    public static boolean isEncryptionProfile(ProfileManager profileManager, Profile profileToCheck,
            List<CapabilityObjectSchema> schemaList) throws PBMFault {
        // Fast-escape
        if (!(profileToCheck instanceof CapabilityBasedProfile)) {
            return false;
        }
        CapabilityBasedProfile profile = (CapabilityBasedProfile) profileToCheck;
        // A null list triggers one fetch of the "ENCRYPTION" schemas. The list built here is
        // passed to the recursive calls, so they do not fetch again.
        if (schemaList == null) {
            schemaList = new ArrayList<>();
            CapabilityObjectSchema[] schemas = profileManager.fetchCapabilitySchema(null, new String[] { "ENCRYPTION" });
            // If no schemas come back, no capability can match, so the profile counts as
            // unencrypted.
            if (schemas == null) {
                return false;
            }
            for (CapabilityObjectSchema s : schemas) {
                // Only schemas whose line of service is VaioDataServiceInfo take part in matching;
                // any other kind is logged and ignored.
                if (s.lineOfService instanceof VaioDataServiceInfo) {
                    schemaList.add(s);
                } else {
                    LOG.warn(new StringBuilder().append("Unexpected encryption line-of-service: ").
                            append(s.lineOfService).toString());
                }
            }
        }
        CapabilityConstraints capConstraints = profile.getConstraints();
        // Only sub-profile constraints are inspected; a profile with any other kind of constraint
        // counts as unencrypted.
        if (capConstraints != null && capConstraints instanceof SubProfileCapabilityConstraints) {

            SubProfileCapabilityConstraints constraints = (SubProfileCapabilityConstraints) capConstraints;
            for (SubProfileCapabilityConstraints.SubProfile subProfile : constraints.getSubProfiles()) {
                for (CapabilityInstance capability : subProfile.getCapability()) {
                    // A referenced data-service profile that encrypts makes this profile
                    // encrypting. If it does not, the capability itself is still compared by
                    // namespace below.
                    Profile dsProfile = getDataServiceProfile(profileManager, capability);
                    if (dsProfile != null) {
                        if (isEncryptionProfile(profileManager, dsProfile, schemaList)) {
                            return true;
                        }
                    }

                    // A capability matches when its namespace equals any schema's namespace, and
                    // one match is enough to return true.
                    for (CapabilityObjectSchema schema : schemaList) {
                        if (Objects.equals(capability.getId().getNamespace(),
                                schema.getNamespaceInfo().getNamespace())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a capability that is not a data service or that has no constraints. The
     * profile id is taken from the first constraint's single property instance.
     */
    public static Profile getDataServiceProfile(ProfileManager profileManager, CapabilityInstance capability) {
        if (!isDataServiceCapability(capability)) {
            return null;
        }
        // Only the first constraint is inspected
        for (ConstraintInstance constraint : capability.getConstraint()) {
            PropertyInstance[] pi = constraint.getPropertyInstance();
            // Exactly one property instance is required; any other count throws
            // IllegalStateException.
            if (pi != null && pi.length == 1) {
                Profile[] profiles = profileManager.retrieveContent(new ProfileId[] { new ProfileId(pi[0].id) });
                // The lookup must return exactly one profile, otherwise IllegalStateException is
                // thrown.
                if (profiles != null && profiles.length == 1) {
                    return profiles[0];
                }
                throw new IllegalStateException(new StringBuilder().
                        append("Unexpected count of profiles for constraint: ").append(constraint).toString());
            }
            throw new IllegalStateException(new StringBuilder().
                    append("Unexpected count of PropertyInstances of constraint: ").append(constraint).toString());
        }
        return null;
    }

    public static boolean isDataServiceCapability(CapabilityInstance capability) {
        // Any Throwable, such as a missing id, makes the capability count as not a data service
        // instead of failing the caller.
        try {
            return DATASERVICE_STORAGEPROFILE.equals(capability.getId().getNamespace());
        } catch (Throwable e) {
            return false;
        }
    }
}
