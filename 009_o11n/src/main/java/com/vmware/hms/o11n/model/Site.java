/*
 * Models one replication site bound to a vCenter instance UUID and exposes scripting methods that
 * mostly work through the local HMS server and local VC from the inherited deployment. Pairing and
 * reconnecting first open a credentialed connection to the remote HMS. They then register each
 * side's lookup service URI, thumbprint and VC UUID with the other side, remote side first, and
 * wrap only the local call's task in a Task. Issue and replication queries convert server arrays
 * into lists and return an empty list when the server returns nothing. Disk listing merges
 * per-disk storage profiles from SpbmProvider with device data from one property collector query.
 */
package com.vmware.hms.o11n.model;

import ch.dunes.util.UserToken;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.impl.server.VcRegistrationLsCheck;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.builder.TaskBuilder;
import com.vmware.hms.o11n.model.builder.VcRemoteSiteBuilder;
import com.vmware.hms.o11n.util.PbmUtil;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.hms.o11n.util.pcutil.ObjectSpecBuilder;
import com.vmware.hms.o11n.util.pcutil.PCUtil;
import com.vmware.hms.o11n.util.pcutil.PcResult;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.PropertySpec;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.ServerInfo;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VsoFinder(name = Site.TYPE, image = "images/Sites-16x16.png", idAccessor = "getId()", relations = {
      @VsoRelation(name = "VcRemoteSite", type = "VcRemoteSite") })
@VsoObject(description = "Represents HMS Site object")
public class Site extends ScriptingObjectExt {

   // Used as the finder name in the class annotation.
   public static final String TYPE = "Site";

   private static final Logger _logger = LoggerFactory.getLogger(Site.class);

   // default replication query parameters
   public static final int START_POSITION = 0;
   public static final int RESULTS_PER_PAGE = 100;

   // The UUID this site advertises as its own VC when pairing, and the key used to find this
   // site's entry on the remote server during reconnect.
   @VsoProperty
   private String vcInstanceUuid;

   public Site(String id, String name, String vcInstanceUuid, Inventory inventory,
         IDeployment deployment) {
      setId(id);
      setName(name);
      setInventory(inventory);
      setDeployment(deployment);
      this.vcInstanceUuid = vcInstanceUuid;
   }

   public String getVcInstanceUuid() {
      return vcInstanceUuid;
   }

   @VsoMethod
   public List<VcRemoteSite> getVcRemoteSites() {
      return new VcRemoteSiteBuilder(this).build();
   }

   // Adds the local site as a peer on the remote HMS, then adds the remote site as a peer on the
   // local HMS. The remote call's return value is dropped, so the caller can follow only the local
   // task. If the local call fails, the remote side already holds the new peer.
   @VsoMethod
   public Task pairWithVcRemoteSite(String vcUuid, String username, String password,
         String remoteLsAddress, String localLsAddress) {

      // Each registration check is built from a lookup service address and a VC UUID, and supplies
      // the VC URI, SSL trust, lookup service URI and thumbprint used below.
      VcRegistrationLsCheck remoteLsRegistration = new VcRegistrationLsCheck(remoteLsAddress,
            vcUuid);
      VcRegistrationLsCheck localLsRegistration = new VcRegistrationLsCheck(localLsAddress,
            vcInstanceUuid);
      try {
         // The remote side is reached with the caller's credentials, not through an existing
         // pairing.
         IHmsServer remoteHms = getDeployment().createUnpairedHmsServer(
               remoteLsRegistration.getVcUri(), remoteLsRegistration.getVcSslTrust(),
               new UserToken(username, password));

         ForeignSiteParams localParams = new ForeignSiteParams();
         localParams.setUri(localLsRegistration.getLsUri().toString());
         localParams.setThumbprint(localLsRegistration.getLsThumbprint());
         localParams.setVcUuid(vcInstanceUuid);
         remoteHms.getSiteManager().addPeer(localParams);

         ForeignSiteParams remoteParams = new ForeignSiteParams();
         remoteParams.setUri(remoteLsRegistration.getLsUri().toString());
         remoteParams.setThumbprint(remoteLsRegistration.getLsThumbprint());
         remoteParams.setVcUuid(vcUuid);

         ManagedObjectReference task = getLocalHmsServer().getSiteManager().addPeer(remoteParams);
         _logger.debug("Pair with remote site executed on VC {} and {}", localLsAddress,
               remoteLsAddress);
         return TaskBuilder.build(this, task);
      } catch (Exception e) {
         // Every exception, including runtime ones, is passed through ExceptionsDecorator before
         // it is rethrown.
         throw ExceptionsDecorator.getRuntimeException(e);
      }
   }

   /**
    * Updates the site connection parameters of an existing VC pair on both the remote and the
    * local HMS server.
    *
    * @return Task
    */
   @VsoMethod
   public Task reconnectVcToVcPair(String pairVcUuid, String username, String password,
         String remoteLsAddress, String localLsAddress) {

      VcRegistrationLsCheck remoteLsRegistration = new VcRegistrationLsCheck(remoteLsAddress,
            pairVcUuid);
      VcRegistrationLsCheck localLsRegistration = new VcRegistrationLsCheck(localLsAddress,
            vcInstanceUuid);
      try {
         IHmsServer remoteHms = getDeployment().createUnpairedHmsServer(
               remoteLsRegistration.getVcUri(), remoteLsRegistration.getVcSslTrust(),
               new UserToken(username, password));
         // Each server keeps its entry under the other side's VC UUID, so the remote HMS is
         // searched with this site's UUID and the local HMS with pairVcUuid.
         ManagedObjectReference remoteHmsRef = getHmsSiteRef(vcInstanceUuid, remoteHms);
         HmsServer remoteHmsStub = remoteHms.createStub(HmsServer.class, remoteHmsRef);

         ForeignSiteParams localParams = new ForeignSiteParams();
         localParams.setUri(localLsRegistration.getLsUri().toString());
         localParams.setThumbprint(localLsRegistration.getLsThumbprint());
         localParams.setVcUuid(vcInstanceUuid);
         // Updated on the remote side first; the task this returns is not tracked.
         remoteHmsStub.updateSite(localParams);

         ManagedObjectReference localHmsRef = getHmsSiteRef(pairVcUuid, getLocalHmsServer());
         HmsServer localHmsStub = getLocalHmsServer().createStub(HmsServer.class, localHmsRef);
         ForeignSiteParams remoteParams = new ForeignSiteParams();
         remoteParams.setUri(remoteLsRegistration.getLsUri().toString());
         remoteParams.setThumbprint(remoteLsRegistration.getLsThumbprint());
         remoteParams.setVcUuid(pairVcUuid);

         ManagedObjectReference task = localHmsStub.updateSite(remoteParams);
         _logger
               .debug("Reconnect a VC pair executed on VC {} and {}", localLsAddress,
               remoteLsAddress);
         return TaskBuilder.build(this, task);
      } catch (HmsMethodFault fault) {
         throw ExceptionsDecorator.getRuntimeException(fault);
      }
   }

   /**
    * Gets the MOR of the HMS server, as listed by SiteManager.getHmsInfo(), that is paired with
    * the VC instance guid received as input argument.
    *
    * @return the matching HMS server MOR
    */
   private ManagedObjectReference getHmsSiteRef(String pairVcGuid, IHmsServer hmsServer) {
      try {
         SiteManager.ServerInfoKeyedValue[] moRefKvPairs = hmsServer.getSiteManager().getHmsInfo(null);
         // ArrayUtils.isEmpty is true for both null and a zero-length array.
         if (ArrayUtils.isEmpty(moRefKvPairs)) {
            throw new RuntimeException("HMS Server is not paired!");
         }
         for (SiteManager.ServerInfoKeyedValue kv : moRefKvPairs) {
            ServerInfo si = kv.getValue();
            // Entries whose value is not an HmsServer.Info are skipped.
            if (HmsServer.Info.class.isInstance(si)) {
               HmsServer.Info hmsInfo = (HmsServer.Info) si;

               // stays null unless the connection params are foreign site params
               String vcGuid = null;
               if (hmsInfo.getConnectionParams() instanceof ForeignSiteParams) {
                  vcGuid = ((ForeignSiteParams) hmsInfo.getConnectionParams()).getVcUuid();
               }
               // The first matching entry wins. pairVcGuid is the receiver, so an entry without
               // foreign site params (vcGuid null) never matches, but a null pairVcGuid would
               // throw NullPointerException.
               if (pairVcGuid.equals(vcGuid)) {
                  return kv.getKey();
               }
            }
         }
         throw new RuntimeException("No pair found!");
      } catch (HmsMethodFault fault) {
         throw ExceptionsDecorator.getRuntimeException(fault);
      }
   }

   // true reads issues from the local replication manager and false from the local replica
   // manager. A null remoteSite is passed to the server as a null reference.
   @VsoMethod
   public List<ReplicationIssue> getReplicationIssues(boolean isOutgoing,
         VcRemoteSite remoteSite) {
      if (isOutgoing) {
         return getOutgoingIssues(remoteSite);
      } else {
         return getIncomingIssues(remoteSite);
      }
   }

   private List<ReplicationIssue> getOutgoingIssues(VcRemoteSite remoteSite) {
      ReplicationManager replicationManager = getLocalHmsServer().getReplicationManager();
      ManagedObjectReference remoteSiteRef = null;
      if (null != remoteSite) {
         remoteSiteRef = remoteSite.getMoRef();
      }
      return constructIssuesList(replicationManager.getOutgoingReplicationIssues(remoteSiteRef));
   }

   private List<ReplicationIssue> getIncomingIssues(VcRemoteSite remoteSite) {
      ReplicaManager replicaManager = getLocalHmsServer().getReplicaManager();
      ManagedObjectReference remoteSiteRef = null;
      if (null != remoteSite) {
         remoteSiteRef = remoteSite.getMoRef();
      }
      return constructIssuesList(replicaManager.getIncomingReplicationIssues(remoteSiteRef));
   }

   // Copies each server issue field by field into the plugin's ReplicationIssue. The result is
   // always a new list and is never null.
   private List<ReplicationIssue> constructIssuesList(
         com.vmware.vim.binding.hms.ReplicationIssue[] replicationIssues) {
      List<ReplicationIssue> replicationIssueList = new ArrayList<ReplicationIssue>();

      if (replicationIssues == null || replicationIssues.length == 0) {
         return replicationIssueList;
      }

      for (com.vmware.vim.binding.hms.ReplicationIssue replicationIssue : replicationIssues) {
         replicationIssueList.add(new ReplicationIssue(replicationIssue.getTargetObject(),
               replicationIssue.getTargetObjectName(), replicationIssue.getTriggeredTime(),
               replicationIssue.issueType, replicationIssue.getFault(),
               replicationIssue.getSeverity(), replicationIssue.getSourceSiteUuid(),
               replicationIssue.getDestinationSiteUuid()));
      }

      return replicationIssueList;

   }

   @VsoMethod
   public List<String> getReplicationIds(String vmName) {
      ReplicationManager replicationManager = getLocalHmsServer().getReplicationManager();
      Collection<PropertySpec> propertySpecs = new ArrayList<PropertySpec>();

      // partial match on vm name
      if (StringUtils.isNotBlank(vmName)) {
         // For example, vmName "web" yields one spec (name, "web", LIKE). A null or blank vmName
         // adds no spec.
         ReplicationTabularInfo.TabularProperty nameProp = ReplicationTabularInfo.TabularProperty.name;
         propertySpecs.add(new PropertySpec(nameProp.name(), vmName,
               PropertySpec.MatchingStrategy.LIKE.name()));
      }

      // With no specs the filter stays null, so the query is sent without a filter.
      FilteringSpec filteringSpec = null;
      if (propertySpecs.size() > 0) {
         filteringSpec = new FilteringSpec(FilteringSpec.JoiningStrategy.AND.name(), propertySpecs
               .toArray(new PropertySpec[0]));
      }
      try {
         _logger.info(new StringBuilder(
               "Getting all replications where replication name is like ").append(vmName)
               .toString());
         ReplicationTabularInfo.Page replicationsPage = replicationManager
               .getOutgoingReplications(START_POSITION, RESULTS_PER_PAGE, null, filteringSpec,
                     null);
         return extractReplicationIds(replicationsPage);
      } catch (HmsMethodFault fault) {
         throw ExceptionsDecorator.getRuntimeException(fault);
      }
   }

   // Each id is the value string of the replication's managed object reference. An info array that
   // is null or empty gives an empty list.
   private List<String> extractReplicationIds(ReplicationTabularInfo.Page replicationsPage) {
      ReplicationTabularInfo[] replicationInfoArray = replicationsPage.getInfo();
      List<String> replicationIds = new ArrayList<String>();
      if (ArrayUtils.isEmpty(replicationInfoArray)) {
         return replicationIds;
      }
      for (ReplicationTabularInfo replicationInfo : replicationInfoArray) {
         replicationIds.add(replicationInfo.getReplication().getValue());
      }
      return replicationIds;
   }

   // The VM reference is built from vmId and the local VC's server GUID. Storage policies are
   // fetched per disk through SpbmProvider before the device query, and that fetch logs into SPBM
   // on every call.
   @VsoMethod(description = "Gets VirtualMachine disks")
   public List<VmDisk> getVmDisks(String vmId) {
      ManagedObjectReference vmRef = new ManagedObjectReference("VirtualMachine", vmId,
            getLocalVcServer().getServerGuid());
      SpbmProvider spbmProvider = new SpbmProvider(getInventory(), getDeployment());
      Map<Integer, Profile> diskProfileMap = spbmProvider.getProfilePerDisk(vmId);

      _logger.trace("Get disk data for VM: {}.", vmId);
      VmStorageData vmStorageData = getVmStorageData(vmRef);
      List<VmDisk> vmDisks = new ArrayList<VmDisk>();
      for (VirtualDevice device : vmStorageData.getDevices()) {
         // Only disks with a FlatVer2 backing become VmDisk entries; other devices and disk
         // backings are skipped.
         if (device.getBacking() instanceof VirtualDisk.FlatVer2BackingInfo) {
            VmDisk vmDisk = new VmDisk(vmRef, device.getKey());
            vmDisk.setSourceDiskFormat(ReplicationUtil.getVirtualDiskFormat(device));
            // Policy id and name are looked up by the device key in the map returned by
            // SpbmProvider.
            vmDisk.setSourceStoragePolicyId(PbmUtil.getStoragePolicyId(device.getKey(),
                  diskProfileMap));
            vmDisk.setSourceStoragePolicyName(PbmUtil.getStoragePolicyName(device.getKey(),
                  diskProfileMap));
            vmDisks.add(vmDisk);
            // Every disk built is also registered in the inventory under "VmDisk", on each call.
            getInventory().addToInventory("VmDisk", vmDisk);
         }
      }
      return vmDisks;
   }

   // A static spec shared by all calls that asks for the VM's name, hardware devices, file layout
   // and datastores.
   private static PropertyCollector.PropertySpec vmStoragePropertySpec = PCUtil.createPropertySpec(
         "VirtualMachine", "name", VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE,
         VIRTUAL_MACHINE.CONFIG_.FILES, "datastore");

   // Fetches all four properties for the single VM in one retrieveProperties call. Each value is
   // cast to the type that property is expected to have.
   private VmStorageData getVmStorageData(ManagedObjectReference vmRef) {
      PropertyCollector.ObjectSpec objectSpec = new ObjectSpecBuilder(vmRef, false).build();

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] { vmStoragePropertySpec },
            new PropertyCollector.ObjectSpec[] { objectSpec }, true);

      PcResult pcResult = PCUtil.retrieveProperties(getLocalVcServer(), filterSpec);
      VmStorageData data = new VmStorageData();
      data.setVmRef(vmRef);
      data.setVmName((String) pcResult.getProperty(vmRef, "name"));
      data.setDevices((VirtualDevice[]) pcResult.getProperty(vmRef,
            VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE));
      data.setVmFileConfig((FileInfo) pcResult.getProperty(vmRef, VIRTUAL_MACHINE.CONFIG_.FILES));
      data.setVmDatastoreRefs((ManagedObjectReference[]) pcResult.getProperty(vmRef,
            "datastore"));
      return data;
   }
}
