/*
 * Works out which storage policy profile applies to each disk of one VM on the local VC. It points
 * the local VC server at the lookup service URI reported by the local HMS. It then creates an SPBM
 * connection for that VC and logs in with the VC's user token. Next it asks the compliance manager
 * for the VM's rollup compliance result and resolves the profiles named there through the profile
 * manager. It returns those profiles keyed by disk, and Site reads them by device key.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.util.PbmUtil;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpbmProvider extends ScriptingObjectExt {

    private static final Logger _logger = LoggerFactory.getLogger(SpbmProvider.class);

    public SpbmProvider(Inventory inventory, IDeployment deployment) {
        this.setInventory(inventory);
        this.setDeployment(deployment);
    }

    public Map<Integer, Profile> getProfilePerDisk(String vmId) {
        IVcServer localVcServer = getDeployment().getLocalVcServer();
        // This changes the deployment's local VC server object before the SPBM server is created
        // from it.
        localVcServer.setLookupServiceUri(getLocalHmsServer().getServiceInstance().
                getContentInternal().lookupServiceUri);

        ManagedObjectReference vmRef = new ManagedObjectReference("VirtualMachine",
                vmId, localVcServer.getServerGuid());

        ISpbmServer spbmServer = getDeployment().createSpbmServer(localVcServer);
        ProfileManager profileManager = spbmServer.getProfileManager();
        ComplianceManager complianceManager = spbmServer.getComplianceManager();

        // The login comes before both the compliance and profile queries.
        spbmServer.login(localVcServer.getUserToken());
        _logger.trace("Requesting storage policy compliance results "
                + "from Compliance manager for VM: {}.", vmId);

        RollupComplianceResult complianceResult = PbmUtil
                .getRollupComplianceResult(complianceManager, vmRef);

        _logger.trace("Received the following compliance result: {}", complianceResult);
        Map<String, Profile> profileMap = PbmUtil
                .getProfilesFromRollupComplianceResult(profileManager, complianceResult);
        return PbmUtil.getProfilePerDiskAssignments(vmRef, complianceResult, profileMap);
    }
}
