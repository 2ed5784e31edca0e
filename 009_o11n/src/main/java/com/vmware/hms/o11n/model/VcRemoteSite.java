/*
 * Exposes a remote VC site, the target of replication, as a scripting object. It stores the remote
 * VC and lookup service URIs and the SSL trust. It uses them with the deployment to obtain the
 * remote IVcServer that nearly every method starts from. The login methods read a solution user
 * name and API version from the peer HMS server behind the remote VC's HMS extension, then log the
 * local HMS server in to this site under its moref. The query methods hand off to builders.
 * configureReplicationTo and getVMReplicationData go through the local HMS server's replication
 * manager and group stubs.
 */
package com.vmware.hms.o11n.model;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.connection.impl.server.HmsServer;
import com.vmware.hms.o11n.model.builder.RemoteDatastoreBuilder;
import com.vmware.hms.o11n.model.builder.TaskBuilder;
import com.vmware.hms.o11n.model.builder.VcToVcSourceGroupBuilder;
import com.vmware.hms.o11n.model.builder.VcToVcTargetGroupBuilder;
import com.vmware.hms.o11n.model.builder.vmodl.VcReplicationSpecCreator;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupKeyedValue;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a VC object (this is the remote VC site that is the target of the
 * replication).
 */
@VsoFinder(
        name = VcRemoteSite.TYPE,
        image = "images/Sites-16x16.png",
        idAccessor = "getId()",
        relations = {
                @VsoRelation(name = "VcToVcSourceGroup", type = "VcToVcSourceGroup")
        }
)
@VsoObject(description = "Represents VSphere Remote Site object")
public class VcRemoteSite extends ManagedObjectScriptingObject {
    // Same string as the finder name in the class annotation.
    public static final String TYPE = "VcRemoteSite";
    private static final Logger _logger = LoggerFactory.getLogger(VcRemoteSite.class);

    // Bound to this site in the constructor and reused by every getVMReplicationData call to
    // assemble the details object.
    private VrReplicationsProvider _replicationProvider;

    @VsoProperty(description = "URI of the remote VC server")
    private URI uri;

    @VsoProperty(description = "URI of the remote Lookup Service")
    private URI lsUri;

    // Passed to every remote VC lookup; it stays null until setSslTrust is called.
    private String sslTrust[];

    @VsoProperty(description = "URI of the local VC server")
    private URI localSiteUri;

    // Inventory and deployment are set before the provider is created, so the provider is bound to
    // a fully initialised site.
    public VcRemoteSite(Inventory inventory, IDeployment deployment) {
        setInventory(inventory);
        setDeployment(deployment);
        _replicationProvider = new VrReplicationsProvider(this);
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public URI getLsUri() {
        return lsUri;
    }

    public void setLsUri(URI lsUri) {
        this.lsUri = lsUri;
    }

    public URI getLocalSiteUri() {
        return localSiteUri;
    }

    public void setLocalSiteUri(URI localSiteUri) {
        this.localSiteUri = localSiteUri;
    }

    // getServer already applies the same lsUri; the SPBM connection is created from that remote VC
    // and authenticated with the remote VC's own user token.
    @VsoMethod(description = "Login remote Spbm server")
    public void loginSpbmServer() {
        IVcServer remoteVcServer = getServer();
        remoteVcServer.setLookupServiceUri(lsUri);
        ISpbmServer spbmServer = getDeployment().createSpbmServer(remoteVcServer);
        spbmServer.login(remoteVcServer.getUserToken());
    }

    // The peer HmsServer is opened straight from the remote VC's HMS extension URI and thumbprint
    // only to read the solution user and API version. The login then reuses the remote VC's stored
    // credentials, and the cast means the token must be a UserToken.
    @VsoMethod(description = "Login remote VSphere site")
    public void loginRemoteSite() {
        IVcServer vcServer = getServer();
        IHmsServer peerHmsServer = new HmsServer(vcServer.getHmsExtensionUri(), vcServer.getHmsExtensionThumbprint());
        String su = peerHmsServer.getServiceInstance().getContent().solutionUsername;
        String hmsVersion = peerHmsServer.getServiceInstance().getContent().about.getApiVersion();
        getLocalHmsServer().loginHmsServer(getMoRef(), lsUri, su, ((UserToken) vcServer.getUserToken()).getUserName(),
                ((UserToken) vcServer.getUserToken()).getPassword(), hmsVersion);
    }

    // Uses a remote VC connection built from the given credentials and this site's URI instead of
    // the stored endpoint. It logs out this site's session before logging in again, so an existing
    // session is replaced. password must be non-null because it is converted with toCharArray.
    @VsoMethod(description = "Login remote vSphere site with user name and password")
    public void loginRemoteSiteWithCredentials(String userName, String password) {
        IHmsServer hmsServer = getDeployment().getLocalHmsServerObject();
        IVcServer remoteVcServer = getServerOutsideEndpointConfig(createToken(userName, password));
        IHmsServer peerHmsServer = new HmsServer(remoteVcServer.getHmsExtensionUri(),
                remoteVcServer.getHmsExtensionThumbprint());
        String su = peerHmsServer.getServiceInstance().getContent().solutionUsername;
        String hmsVersion = peerHmsServer.getServiceInstance().getContent().about.getApiVersion();

        hmsServer.logoutHmsServer(getMoRef());
        hmsServer.loginHmsServer(getMoRef(), lsUri, su, userName, password.toCharArray(), hmsVersion);
    }

    // Wraps plain credentials in a UserToken, the same class the other login paths cast to.
    private IUsernamePasswordToken createToken(String userName, String password) {
        return new UserToken(userName, password);
    }

    // Ends only the local HMS server's session for this site's moref.
    @VsoMethod(description = "Logout remote VC Site")
    public void logoutRemoteSite() {
        getLocalHmsServer().logoutHmsServer(getMoRef());
    }

    // Each call builds a fresh list; nothing is cached on this object.
    @VsoMethod(description = "Retrieve replication groups targeting this site")
    public List<VcToVcSourceGroup> getReplicationsTo() {
        _logger.trace("Getting all replications targeting VC: {}", getUri());
        return new VcToVcSourceGroupBuilder(this).build();
    }

    // Mirror of getReplicationsTo, built from the target side.
    @VsoMethod(description = "Retrieve replication groups originating from this site")
    public List<VcToVcTargetGroup> getReplicationsFrom() {
        _logger.trace("Getting all replications originating from VC: {}", getUri());
        return new VcToVcTargetGroupBuilder(this).build();
    }

    // Unfiltered variant; see getDatastoresFilteredByProfile for the profile-aware builder.
    @VsoMethod(description = "Retrieve datastores at this site")
    public List<RemoteDatastore> getDatastores() {
        _logger.trace("Getting all datastores for VC: {}", getUri());
        return new RemoteDatastoreBuilder(this).build();
    }

    @VsoMethod(description = "Retrieve datastores at this site which support the provided storage profile")
    public List<RemoteDatastore> getDatastoresFilteredByProfile(StorageProfile storageProfile) {
        // A null profile is only named "Default Profile" in the log; the builder still receives
        // null.
        String storageProfileName = storageProfile == null ? "Default Profile" : storageProfile.getName();
        _logger.trace("Getting all datastores for VC: {}, compatible with storage profile {}", getUri(),
                storageProfileName);
        return new RemoteDatastoreBuilder(this, storageProfile).build();
    }

    // The result always starts with a "Datastore Default" entry whose id is
    // "dsbrowser.defaultStoragePolicy". One entry follows for each requirement-category profile
    // the SPBM profile manager reports. Every entry is also registered in the inventory under
    // "StorageProfile", on every call.
    @VsoMethod(description = "Retrieve storage profiles for this site")
    public List<StorageProfile> getStorageProfiles() {
        _logger.trace("Getting all storage profiles for VC: {}", getUri());
        IVcServer remoteVcServer = getServer();
        remoteVcServer.setLookupServiceUri(lsUri);
        ISpbmServer spbmServer = getDeployment().createSpbmServer(remoteVcServer);
        ProfileManager profileManager = spbmServer.getProfileManager();

        // Limits the query to profiles whose resource type is STORAGE, passed by enum name.
        ResourceType resource = new ResourceType(ResourceTypeEnum.STORAGE.name());

        //Do we need this?
        loginSpbmServer();

        // The login happens before this query, so the query runs on an authenticated SPBM session.
        ProfileId[] profileIds =
                profileManager.queryProfile(resource, CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());

        List<StorageProfile> storageProfiles = new ArrayList<>();

        //add dummy Datastore Default storage profile
        StorageProfile defaultProfile =
                new StorageProfile("Datastore Default", "dsbrowser.defaultStoragePolicy", getInventory(),
                        getDeployment());
        storageProfiles.add(defaultProfile);
        getInventory().addToInventory("StorageProfile", defaultProfile);

        // With no ids, for example a site with no requirement profiles, the list holds only the
        // default entry, and retrieveContent is never called with an empty array.
        if (profileIds == null || profileIds.length == 0) {
            return storageProfiles;
        }

        // Each returned profile's unique id becomes the StorageProfile id.
        Profile[] profiles = profileManager.retrieveContent(profileIds);

        for (Profile profile : profiles) {
            StorageProfile storageProfile =
                    new StorageProfile(profile.getName(), profile.getProfileId().getUniqueId(), getInventory(),
                            getDeployment());
            storageProfiles.add(storageProfile);
            getInventory().addToInventory("StorageProfile", storageProfile);
        }
        return storageProfiles;
    }

    @VsoMethod(description = "Create a new host based replication group")
    public Task configureReplicationTo(String vmId, ReplicationSettings settings) throws Exception {
        if (settings.isPerDiskEnabled()) {
            Validate.notEmpty(settings.getIncludedDisks(), "Number of disks enabled for replication can't be zero");
            Validate.notEmpty(settings.getDiskTypes(), "Number of disk types can't be zero");
            Validate.notEmpty(settings.getStorageProfiles(), "Number of storage profiles can't be zero");
            Validate.notEmpty(settings.getRemoteDatastores(), "Number of datastores can't be zero");

            Validate.isTrue(settings.getIncludedDisks().length == settings.getDiskTypes().length,
                    "The number of disk types does not correspond to the " + "number of disks.");
            Validate.isTrue(settings.getIncludedDisks().length == settings.getStorageProfiles().length,
                    "The number of storage profiles does not " + "correspond to the number of disks.");
            Validate.isTrue(settings.getIncludedDisks().length == settings.getRemoteDatastores().length,
                    "The number of remote datastores does not " + "correspond to the number of disks.");
        } else {
            Validate.notNull(settings.getDiskType(), "Disk type can't be null");
            Validate.notNull(settings.getStorageProfile(), "Storage profile can't be null");
            Validate.notNull(settings.getRemoteDatastore(), "Datastore can't be null");
        }

        ReplicationManager replicationManager = getLocalHmsServer().getReplicationManager();
        // The spec combines the local VC, the VM id, the remote VC and the settings; settings is
        // given both to the constructor and to create.
        Group.VcReplicationSpec groupSpec =
                new VcReplicationSpecCreator(getLocalVcServer(), vmId, getServer(), settings).create(settings);
        _logger.info("Configure replication executing with the following VcReplicationSpec {}", groupSpec);
        // The request runs against this site's moref and returns a task moref immediately;
        // TaskBuilder wraps it so callers can track completion.
        ManagedObjectReference taskMoref = replicationManager.configureReplication(getMoRef(), groupSpec, "fake");
        return TaskBuilder.build(this, taskMoref);
    }

    @VsoMethod(description = "Get the group created as a result of executing the task")
    public VcToVcSourceGroup getConfigureReplicationTaskResult(Task task) {
        Object taskResult = task.getResult();
        if (taskResult instanceof ManagedObjectReference) {
            return new VcToVcSourceGroupBuilder(this).build((ManagedObjectReference) taskResult);
        }
        return null;
    }

    // Unlike getServer, this lookup also passes the site URI and an explicit token; only
    // loginRemoteSiteWithCredentials uses it.
    private IVcServer getServerOutsideEndpointConfig(IUserToken userToken) {
        return getDeployment().getRemoteVcServer(getMoRef(), sslTrust, getUri(), userToken);
    }

    // Applies lsUri on every call, so each caller receives a server whose lookup service URI is
    // already set.
    public IVcServer getServer() {
        IVcServer targetVcServer = getDeployment().getRemoteVcServer(getMoRef(), sslTrust);
        targetVcServer.setLookupServiceUri(getLsUri());
        return targetVcServer;
    }

    public void setSslTrust(String[] sslTrust) {
        this.sslTrust = sslTrust;
    }

    @VsoMethod(description = "Collects all replication data for given vm")
    public VrReplicationDetailsData getVMReplicationData(String vmId) throws Exception {
        _logger.trace("Getting replication data for VM {}", vmId);

        ManagedObjectReference groupRef = getVMGroup(vmId);
        if (groupRef == null) {
            throw new Exception("Unable to retrieve group reference for vm " + vmId);
        }
        Group gr = getLocalHmsServer().createStub(Group.class, groupRef);
        ReplicationTabularInfo tabularInfo = gr.getTabularInfo();
        Group.ExtendedInfo extendedInfo = gr.getExtendedInfo();

        String targetVcGuid = getTargetVCGuid();

        return _replicationProvider.getData(gr._getRef(), getLocalVcServer(), targetVcGuid, extendedInfo, tabularInfo);
    }

    @VsoMethod(description = "Gets VirtualMachine replication group")
    public ManagedObjectReference getVMGroup(String vmId) {
        ReplicationManager replicationManager = getLocalHmsServer().getReplicationManager();
        ManagedObjectReference vmRef =
                new ManagedObjectReference(VirtualMachine.class.getSimpleName(), vmId, getLocalHmsServer().getServerGuid());
        ManagedObjectReference[] vms = new ManagedObjectReference[] {vmRef};
        GroupKeyedValue[] groupKvs;
        ManagedObjectReference groupRef = null;
        try {
            groupKvs = replicationManager.findReplicationGroup(vms);
            if (groupKvs[0].getValue() == null) {
                return null;
            }
            groupRef = groupKvs[0].getValue();
        } catch (HmsMethodFault hmsMethodFault) {
            hmsMethodFault.printStackTrace();
            throw new RuntimeException("Unable to find replication group for vm " + vmId, hmsMethodFault);
        }
        return groupRef;
    }

    // The target GUID comes from the remote VC, not from the local HMS server.
    private String getTargetVCGuid() {
        return getServer().getServerGuid();
    }
}
