/*
 * Supplies the phone-home collection components with facts about this HMS server and what
 * surrounds it: identity, build, database type, signing material from the SSO token service, and
 * live data read from the local VC, the site manager and the replication servers. Spring builds it
 * once through the constructor, which stores every collaborator and maps the persistence database
 * setting onto HmsServerDbType; later calls only read these fields or create per-call objects.
 * Remote lookups either block on a BlockingFuture or go through the registry's VC admin view, and
 * their checked failures are rethrown as RuntimeException. The one exception is the NIC query,
 * which falls back to an info object holding nulls. Per-VM data resolves datastore types through
 * DatastoreInfoMap, and host NIC counts come from a single property-collector walk of the whole
 * inventory, summed by a private builder.
 */
package com.vmware.hms.phcollector.adapter;

import com.vmware.hms.App;
import com.vmware.hms.HmsException;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider.VirtualMachineInfo.DiskInfo;
import com.vmware.hms.phcollector.model.DatastoreType;
import com.vmware.hms.phcollector.model.HmsServerDbType;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.ConfigHelper.DiskUtils;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.util.KeystoreSettings;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.hms.util.pcm.PCUtils.PCDataProcessor;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * <p> {@link HmsPhoneHomeDataProvider}'s implementation that provides the all HMS
 * needed data to the phone home collection components</p>
 */
public class HmsPhCollectorDataProviderImpl implements HmsPhoneHomeDataProvider
{
  /**
   * Static so that the static nested builder, which has no outer instance, can log per-host and
   * total NIC counts.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(HmsPhCollectorDataProviderImpl.class);

    /**
     * vc server registry used to get vc connection
     */
    private final ServerRegistryHms serverRegistry;

    /**
     * replication manager
     */
    private final ReplicationManager replicationManager;

    /**
     * replica manager
     */
    private final ReplicaManager replicaManager;

    /**
     * site manager
     */
    private final SiteManager siteManager;

    /**
     * Managed object factory
     */
    private final ManagedObjectFactory managedObjectFactory;

    /**
     * Maps a datastore reference value to a datastore type code. It serves both single-datastore
     * lookups and the folding of all of a VM's datastores into one type.
     */
    private final DatastoreInfoMap datastoreInfoMap;
    
    /**
     * hms.uuid
     */
    private final String hmsUuid;
    
    /**
     * HMS database type
     */
    private HmsServerDbType hmsDbType;
    
    /**
     * Keystore settings
     */
    private final KeystoreSettings keystoreSettings;

    /**
     * HMS keystore
     */
    private final KeyStore hmsKeyStore;

    /**
     * Source of the STS service that yields both the SAML token and the private key. The service
     * is asked again on every call rather than being cached here.
     */
    private final SsoConfigFactory ssoConfigFactory;

    /**
     * Spring injects the server UUID and the persistence database name from properties, plus the
     * shared collaborators. Nothing remote is contacted here, so construction cannot fail on
     * network problems.
     */
    @Autowired
    public HmsPhCollectorDataProviderImpl(
        @Value("${hms-server-uuid}") String hmsUuid,
        @Value("${javax-persistence-database}") String hmsDbType,
        ServerRegistryHms serverRegistry,
        ReplicationManager replicationManager,
        ReplicaManager replicaManager,
        SiteManager siteManager,
        ManagedObjectFactory managedObjectFactory,
        DatastoreInfoMap datastoreInfoMap,
        KeystoreSettings keystoreSettings,
        KeyStore hmsKeyStore,
        SsoConfigFactory ssoConfigFactory)
    {
        this.hmsUuid = hmsUuid;
        this.serverRegistry = serverRegistry;
        this.replicationManager = replicationManager;
        this.replicaManager = replicaManager;
        this.siteManager = siteManager;
        this.managedObjectFactory = managedObjectFactory;
        this.datastoreInfoMap = datastoreInfoMap;
        this.keystoreSettings = keystoreSettings;
        this.hmsKeyStore = hmsKeyStore;
        this.ssoConfigFactory = ssoConfigFactory;
        
        // Only the three known database kinds are mapped. Any other kind reaches the default
        // branch and leaves hmsDbType null, so getHmsDbType then returns null. For example, a
        // value that maps to PGSQL yields HmsServerDbType.pgsql.
        switch (HibernateDbType.fromValue(hmsDbType)) {
        case ORACLE:
            this.hmsDbType = HmsServerDbType.Oracle;
            break;
        case MS_SQL_SERVER:
            this.hmsDbType = HmsServerDbType.SQLServer;
            break;    
        case PGSQL:
            this.hmsDbType = HmsServerDbType.pgsql;
            break;
        default:
            break;
        }
    }

    @Override
    public SamlToken getToken() {
        // Fetches a token from the STS service on each call; no token is held in this class.
        return ssoConfigFactory.getStsService().getToken();
    }

    @Override
    public String getKeystoreAlias() {
        return keystoreSettings.getAlias();
    }

    @Override
    public char[] getKeystorePassword() {
        // toCharArray builds a new array on each call, so a caller may clear its copy without
        // touching the stored settings.
        return keystoreSettings.getKeyPass().toCharArray();
    }

    @Override
    public PrivateKey getPrivateKey() {
        return ssoConfigFactory.getStsService().getPrivateKey();
    }

    @Override
    public KeyStore getKeyStore() {
        return hmsKeyStore;
    }

    @Override
    public String getHmsUuid() {
        return hmsUuid;
    }

    /**
     * @return HMS database type
     */
    @Override
    public HmsServerDbType getHmsDbType() {
        return hmsDbType;
    }
    
    @Override
    public String getHmsBuildNumber() {
        return App.BUILD_NUMBER;
    }
    
    @Override
    public String getHmsVersion() {
        return App.VERSION;
    }
    
    @Override
    public boolean isOfficialBuild() {
        return App.isOfficialBuild();
    }
    
    @Override
    public String getVcVersion() {
        try {
            // Takes the local VC admin view, casts its context to VcConnectionContext to reach the
            // service instance content, and reads the version from the about info. A checked
            // HmsException from the registry becomes an unchecked RuntimeException.
            VcServerView view = this.serverRegistry.getLocalVcAdminView();
            
            return ((VcConnectionContext) view.getConnectionContext())
                .getSic().getAbout().getVersion();
            
        } catch (HmsException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getVcBuildNumber() {
        try {
            // Same path as getVcVersion, but reads the build string from the about info.
            VcServerView view = this.serverRegistry.getLocalVcAdminView();
            
            return ((VcConnectionContext) view.getConnectionContext())
                .getSic().getAbout().getBuild();
            
        } catch (HmsException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getVcUuid() {
        try {
            // Same path again, returning the instance UUID of the local VC as reported in its
            // about info.
            VcServerView view = this.serverRegistry.getLocalVcAdminView();
            
            return ((VcConnectionContext) view.getConnectionContext())
                .getSic().getAbout().getInstanceUuid();
            
        } catch (HmsException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public ReplicationManager getReplicationManager() {
        return this.replicationManager;
    }
    
    @Override
    public ReplicaManager getReplicaManager() {
        return this.replicaManager;
    }

    @Override
    public HmsServer[] getAllPeerVcSites()
    {
        try {
            // BlockingFuture lets the callback-style site manager API be used synchronously:
            // getHmsServers fills the future and get waits for the result.
            Future<ManagedObjectReference[]> f =
                    new BlockingFuture<ManagedObjectReference[]>();
            this.siteManager.getHmsServers(f);
            // get reports a remote failure as ExecutionException and an interrupt as
            // InterruptedException. Both are wrapped in RuntimeException below.
            ManagedObjectReference[] hmsServers = f.get();
            
            int size = hmsServers.length;
            
            HmsServer[] result = new HmsServer[size];
            
            for (int i = 0; i < size; i++) {
                // Each reference's value is reloaded as a typed HmsServer, keeping the order of
                // the site manager's answer. An empty answer gives an empty array.
                result[i] = this.managedObjectFactory
                        .loadHmsServer(hmsServers[i].getValue());
            }
            
            return result;
        }
        catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public HbrServerInfo[] getAllHbrServers()
    {
        try {
            Future<ManagedObjectReference[]> f =
                    new BlockingFuture<ManagedObjectReference[]>();
            // Same blocking pattern as getAllPeerVcSites, this time listing replication server
            // references.
            this.siteManager.getHbrServers(f);
            ManagedObjectReference[] hbrServers = f.get();
            
            int size = hbrServers.length;
            
            HbrServerInfo[] result = new HbrServerInfo[size];
            
            for (int i = 0; i < size; i++) {
                HbrServer server = this.managedObjectFactory
                        .loadHbrServer(hbrServers[i].getValue());
                // The UUID string in the server's info is the key into the registry. A malformed
                // string makes UUID.fromString throw IllegalArgumentException, which is not caught
                // here.
                UUID uuid = UUID.fromString(server.getInfo().getUuid());
                com.vmware.hms.net.HbrServer hbrServer =
                        this.serverRegistry.getHbrServer(uuid);
                // Version details come from the server itself through its admin view, cast to
                // HbrServerView, so each entry costs one remote call per server.
                ServerDetails serverInfo = ((HbrServerView) hbrServer
                        .getAdminView()).getReplicationManager()
                        .getServerDetails();
                
                HbrServer.ExtendedInfo info = server.getInfo();
                // Combines the loaded server, its extended info and the three version fields taken
                // from the server details.
                result[i] = new HbrServerInfo(server, info,
                        serverInfo.getVmodlVersion(),
                        serverInfo.getBuildNumber(),
                        serverInfo.getVersion());
            }
            
            return result;
        }
        catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public VirtualMachineInfo getVirtualMachineInfo(ManagedObjectReference vmRef)
    {
        // Reads the VM through the admin gateway, then builds one DiskInfo per virtual disk, in
        // the order DiskUtils returns them.
        VcGateway vcGateway = this.serverRegistry.getAdminVcGateway();
        VirtualMachine vm = vcGateway.getVirtualMachine(vmRef);
        
        // The datastore type is folded across all of the VM's datastores before any disks are
        // read.
        String dsType = getVirtualMachineDatastoreType(vm);
        
        ConfigInfo configInfo = vm.getConfig();
        
        VirtualDisk[] virtualDisks =
                DiskUtils.getVirtualDisks(configInfo);
        int diskCount = virtualDisks.length;
        DiskInfo[] diskInfo = new DiskInfo[diskCount];
        
        for (int j = 0; j < diskCount; j++) {
            VirtualDisk virtualDisk = virtualDisks[j];
            
            // Only the device key, the capacity in bytes and the UUID taken from the disk's file
            // backing are reported for each disk.
            int key = virtualDisk.getKey();
            long capacityInBytes = virtualDisk.getCapacityInBytes();
            FileBackingInfo fileBacking = DiskUtils
                    .getDiskFileBacking(virtualDisk);
            String uuid = DiskUtils.getDiskUUID(fileBacking);

            diskInfo[j] = new DiskInfo(key, uuid, capacityInBytes);
        }
        
        // Reports both UUIDs from the config together with the folded datastore type, which is
        // null when the VM has no datastore.
        return new VirtualMachineInfo(configInfo.getInstanceUuid(),
                configInfo.getUuid(), dsType, diskInfo);
    }

    /**
     * Returns the datastore type of the datastores a vm uses.
     * 
     * @param vm
     *            VirtualMachine, which config data we want to retrieve
     * @return the code of one of the <code>DatastoreType</code>, or null
     *         if the vm has no datastore
     * 
     */
    private String getVirtualMachineDatastoreType(VirtualMachine vm) {
        ManagedObjectReference[] dsRefs = vm.getDatastore();

        // A null datastore list and an empty one both give null.
        int len = dsRefs == null ? 0 : dsRefs.length;
        if (len == 0) {
            return null;
        }

        // The first datastore sets the expected type. That type may itself be null when the map
        // does not know the datastore.
        String dsType = datastoreInfoMap
                .getDatastoreType(dsRefs[0].getValue());

        // Any later datastore whose type differs ends the walk with MIXED, and null against
        // non-null counts as a difference. Examples: A, A, B gives MIXED at the third entry; A, A
        // gives A; null, null gives null; null, A gives MIXED.
        for (int i = 1; i < len; i++) {
            ManagedObjectReference dsRef = dsRefs[i];
            String t = datastoreInfoMap.getDatastoreType(dsRef.getValue());
            if (dsType != null) {
                if (!dsType.equals(t)) {
                    return DatastoreType.MIXED.getCode();
                }
            } else if (t != null) {
                return DatastoreType.MIXED.getCode();
            }
        }

        // Reached only when every datastore had the same type, or when all of them were null.
        return dsType;
    }
    
    @Override
    public String getDatastoreType(ManagedObjectReference dsRef)
    {
        // Single-datastore lookup by reference value, with no folding.
        return datastoreInfoMap.getDatastoreType(dsRef.getValue());
    }

    @Override
    public NetworkTrafficIsolationInfo getVrNetworkTrafficIsolationInfo()
    {
        // Either checked failure, or a null result from the helper, yields an info object whose
        // three counts are null, so callers never get null from this method.
        NetworkTrafficIsolationInfo info = null;
        try {
            info = getVrNetworkTrafficIsolationInfoImpl();
        }
        catch (InvalidProperty | HmsException e) {
            // falls back to an empty info below
        }
        
        if (info == null) {
            return new NetworkTrafficIsolationInfo(null, null, null);
        } else {
            return info;
        }
    }


    /**
     * Property path on HostSystem that holds the per-NIC-type network config. The builder also
     * checks each returned property's name against it.
     */
    private static final String PROP_PATH = "config.virtualNicManagerInfo.netConfig";

    private NetworkTrafficIsolationInfo getVrNetworkTrafficIsolationInfoImpl()
            throws HmsException, InvalidProperty
    {
        // Runs against the local VC. The collector stub is created from the same view, so its
        // calls use that view's connection.
        VcServerView view = this.serverRegistry.getLocalVcAdminView();
        ServiceInstanceContent sic = ((VcConnectionContext) view
                .getConnectionContext()).getSic();

        PropertyCollector pc = (PropertyCollector) view.createStub(
                PropertyCollector.class, sic.getPropertyCollector());

        ManagedObjectReference rootFolder = sic.getRootFolder();

        VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();

        ////////////////////////////////////////////////////////////////////////
        // FilterSpec: PropertySpec
        PropertySpec propSpec = new PropertySpec();
        // Only HostSystem objects reached by the traversal report a property, and setAll(false)
        // limits that to the single path.
        propSpec.setType(vmodlTypeMap.getVmodlType(HostSystem.class)
                .getTypeName());
        propSpec.setPathSet(new String[] { PROP_PATH });
        propSpec.setAll(false);

        ////////////////////////////////////////////////////////////////////////
        // FilterSpec: ObjectSpec SelectionSpecs

        // Host selection spec
        TraversalSpec crSelectionSpec = new TraversalSpec();
        // Last hop of the walk: from a ComputeResource, follow its host property to HostSystem
        // objects.
        crSelectionSpec.setName("crSelectionSpec");
        crSelectionSpec.setPath("host");
        crSelectionSpec.setType(vmodlTypeMap.getVmodlType(
                ComputeResource.class).getTypeName());
        crSelectionSpec.setSkip(false);

        // Host folder recursive selection spec
        SelectionSpec vmFolderRecursiveSelectionSpec = new SelectionSpec();
        // A bare SelectionSpec refers by name to the TraversalSpec named vmFolderSpec below, which
        // lets that spec recurse into nested folders.
        vmFolderRecursiveSelectionSpec.setName("vmFolderSpec");

        // Host folder selection spec
        TraversalSpec vmSelectionSpec = new TraversalSpec();
        // Walks the childEntity of folders under a datacenter's host folder. It recurses through
        // subfolders by name and hands compute resources to crSelectionSpec.
        vmSelectionSpec.setName("vmFolderSpec");
        vmSelectionSpec.setPath("childEntity");
        vmSelectionSpec.setType(vmodlTypeMap.getVmodlType(Folder.class)
                .getTypeName());
        vmSelectionSpec.setSkip(false);
        vmSelectionSpec
                .setSelectSet(new SelectionSpec[] { vmFolderRecursiveSelectionSpec,
                        crSelectionSpec });
        
        // Datacenter selection spec
        TraversalSpec datacenterSelectionSpec = new TraversalSpec();
        // Enters each datacenter's host folder. skip is true, so the datacenter itself reports
        // nothing. It has no name because it is only referenced directly, from folderSpec.
        datacenterSelectionSpec.setPath("hostFolder");
        datacenterSelectionSpec.setType(vmodlTypeMap.getVmodlType(
                Datacenter.class).getTypeName());
        datacenterSelectionSpec.setSkip(true);
        datacenterSelectionSpec
                .setSelectSet(new SelectionSpec[] { vmSelectionSpec });

        // Root Folder recursive selection spec
        SelectionSpec folderRecursiveSelectionSpec = new SelectionSpec();
        // Name reference that lets folderSpec recurse through nested folders under the root.
        folderRecursiveSelectionSpec.setName("folderSpec");
        
        // Folder selection spec
        TraversalSpec folderSpec = new TraversalSpec();
        // Starts from the root folder's children. Nested folders recurse through the name
        // reference, and datacenters hand off to datacenterSelectionSpec.
        folderSpec.setName("folderSpec");
        folderSpec.setPath("childEntity");
        folderSpec.setType(vmodlTypeMap.getVmodlType(Folder.class)
                .getTypeName());
        folderSpec.setSkip(true);
        folderSpec.setSelectSet(new SelectionSpec[] {
                folderRecursiveSelectionSpec, datacenterSelectionSpec });

        ////////////////////////////////////////////////////////////////////////
        // ObjectSpec: RootFolder
        ObjectSpec[] objSpec = new ObjectSpec[1];
        objSpec[0] = new ObjectSpec();
        objSpec[0].setObj(rootFolder);
        // The root folder is only a starting point; skip keeps it out of the results.
        objSpec[0].setSkip(true);
        objSpec[0].setSelectSet(new SelectionSpec[] { folderSpec });

        ////////////////////////////////////////////////////////////////////////
        // FilterSpec
        PropertySpec[] propSet = new PropertySpec[] { propSpec };
        // Wraps the single HostSystem property spec and the single root object spec into one
        // filter.
        FilterSpec filterSpec = new FilterSpec(propSet, objSpec,
                Boolean.valueOf(false));
        
        // A new builder is made for each call, so the totals never carry over between calls. The
        // helper passes retrieved ObjectContent arrays to process and returns what complete
        // builds.
        return PCUtils.retrievePCData(pc, filterSpec,
                new NetworkTrafficIsolationInfoBuilder());
    }
    
    /**
     * Accumulates NIC counts across every host in the retrieval. Its fields are running totals, so
     * one instance serves exactly one retrieval.
     */
    private static class NetworkTrafficIsolationInfoBuilder
        implements PCDataProcessor<NetworkTrafficIsolationInfo>
    {
        int totalVmkNics = 0;
        int totalLwdVmkNics = 0;
        int totalNfcVmkNics = 0;
        
        /**
         * Handles one batch of host results and adds each host's counts to the totals. It always
         * returns true.
         */
        @Override
        public boolean process(ObjectContent[] objects)
        {
            int len = (objects == null) ? 0 : objects.length;
            
            for (int i = 0; i < len; i++) {
                ObjectContent obj = objects[i];
                
                ManagedObjectReference hostRef = obj.getObj();

                LOG.info("hostRef: " + hostRef);

                DynamicProperty[] resultPropSet = obj.getPropSet();
                // A host is skipped, adding nothing, when its result lacks exactly one property,
                // when that property has another name, or when its value is not a NetConfig array.
                if (resultPropSet == null || resultPropSet.length != 1) {
                    continue;
                }

                DynamicProperty prop = resultPropSet[0];
                if (!PROP_PATH.equals(prop.getName())) {
                    continue;
                }

                Object val = prop.getVal();
                if (val == null || !NetConfig[].class.isAssignableFrom(val.getClass())) {
                    continue;
                }

                NetConfig[] netConfigs = (NetConfig[]) val;

                // Per-host counts start at zero, so a host with neither replication NIC type
                // contributes zero to every total.
                int vmkNics = 0;
                int lwdVmkNics = 0;
                int nfcVmkNics = 0;
                // NIC types are matched by comparing the enum names with the config's type string.
                // vmkNics takes the candidate count of whichever of the two replication types
                // comes last, while lwdVmkNics and nfcVmkNics take the selected count of their own
                // type. Example: a replication entry with 3 candidates and 1 selected, then an NFC
                // entry with 3 candidates and 2 selected, gives 3, 1 and 2.
                for (NetConfig netConfig : netConfigs) {
                    if (NicType.vSphereReplication.name()
                            .equals(netConfig.getNicType()))
                    {
                        VirtualNic[] candidateVnic = netConfig
                                .getCandidateVnic();
                        vmkNics = (candidateVnic == null) ? 0
                                : candidateVnic.length;

                        String[] selectedVnic = netConfig.getSelectedVnic();
                        lwdVmkNics = (selectedVnic == null) ? 0
                                : selectedVnic.length;
                    } else if (NicType.vSphereReplicationNFC.name()
                            .equals(netConfig.getNicType()))
                    {
                        VirtualNic[] candidateVnic = netConfig
                                .getCandidateVnic();
                        vmkNics = (candidateVnic == null) ? 0
                                : candidateVnic.length;

                        String[] selectedVnic = netConfig.getSelectedVnic();
                        nfcVmkNics = (selectedVnic == null) ? 0
                                : selectedVnic.length;
                    }
                }
                
                LOG.info("hostRef: " + hostRef + ": vmkNics=" + vmkNics
                        + "; lwdVmkNics=" + lwdVmkNics
                        + "; nfcVmkNics=" + nfcVmkNics);

                // The totals are plain int sums across hosts, with no overflow check.
                totalVmkNics += vmkNics;
                totalLwdVmkNics += lwdVmkNics;
                totalNfcVmkNics += nfcVmkNics;
            }

            // Logged once per batch, with the running totals up to this point.
            LOG.info(": totalVmkNics=" + totalVmkNics + "; totalLwdVmkNics="
                    + totalLwdVmkNics + "; totalNfcVmkNics=" + totalNfcVmkNics);
            
            return true;
        }
        
        @Override
        public NetworkTrafficIsolationInfo complete()
        {
            // Boxes the totals. Unlike the caller's fallback, this always gives non-null counts,
            // which are zero when no host matched.
            return new NetworkTrafficIsolationInfo(totalVmkNics,
                    totalLwdVmkNics, totalNfcVmkNics);
        }
    }
}
