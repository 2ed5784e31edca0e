/*
 * Contract for storage-policy queries against the PBM server: whether a profile or a datastore's
 * default profile is encrypted, whether a profile enables vSAN native snapshots, finding a
 * datastore's default profile, confirming profiles exist, and applying policy specs to vSAN
 * entities.
 */
package com.vmware.hms.gateway.pbm;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/*
* pbm service interface
*/
public interface PbmService {

    boolean isProfileEncrypted(String profileID);

    boolean isDefaultProfileEncrypted(String dsID) throws PBMFault;

    /**
     * When the flag is true, a vSAN local protection capability that carries a snapshot frequency
     * also counts as enabled.
     */
    boolean useNativeSnapshotsEnabled(String profileId, boolean checkLocalProtectionEnabled);

    String getDefaultStorageProfileId(String datastore);

    void verifyStorageProfilesExist(Set<String> profiles);

    CompletableFuture<Boolean> isApplyPolicySpecOnVsanSupported();

    /**
     * Applies storage policies for the given vsan entities (e.g. vsanStretchedClusters, vsanHostEntities).
     *
     * @param specList - list of VSAN entity specs
     * @return - the status of applying the policy for each entity.
     *
     * @throws PBMFault
     *     - if the PBM profile manager fails to associate and apply the policies.
     */
    AssociateAndApplyPolicyStatus[] associateAndApplyPolicySpecOnVsan(Collection<AssociateAndApplyProfileSpec> specList) throws PBMFault;
}
