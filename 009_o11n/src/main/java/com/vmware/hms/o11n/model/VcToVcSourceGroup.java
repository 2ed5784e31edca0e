/*
 * Models the outgoing side of a vCenter-to-vCenter replication group as a plugin object. It wraps
 * a PrimaryVcGroup that lives on the local HMS server. The constructor takes inventory and
 * deployment from the remote site and binds a replications provider to that site. Each operation
 * builds fresh stubs from the stored moRef. Some operations log into the remote site or the SPBM
 * server first, and the recovery-solution and test-bubble queries open their own peer HMS session
 * with caller credentials to look up the peer group. Long-running calls return Task wrappers built
 * from the task moRef the server hands back.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.connection.impl.server.HmsServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.builder.RemoteDatastoreBuilder;
import com.vmware.hms.o11n.model.builder.TaskBuilder;
import com.vmware.hms.o11n.model.builder.VcToVcSourceGroupBuilder;
import com.vmware.hms.o11n.model.builder.vmodl.VcReplicationSpecCreator;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.MoKeyedStringValue;
import com.vmware.vim.binding.hms.PrimaryVcGroup;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The finder reads identity through getId(), so the id passed to setId in the constructor is what
 * the plugin uses to find instances.
 */
@VsoFinder(name = VcToVcSourceGroup.TYPE, image = "images/OutgoingReplication-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents VSphere Replication Group object")
public class VcToVcSourceGroup extends VcSideGroup<PrimaryVcGroup> {
  public static final String TYPE = "VcToVcSourceGroup";
  private static final Logger _logger = LoggerFactory.getLogger(VcToVcSourceGroup.class);

  /**
   * Built once in the constructor and tied to the same remote site; only getReplicationData uses
   * it.
   */
  private VrReplicationsProvider _replicationProvider;
  /**
   * Supplies the target vCenter server, the lookup service URI, the logins and the SPBM session
   * for every remote-side call.
   */
  private VcRemoteSite _remoteSite;

  /**
   * remoteSite is dereferenced at once, so it must not be null; rpo goes into the inherited field.
   */
  public VcToVcSourceGroup(String id, String name, long rpo, ManagedObjectReference groupMoRef, VcRemoteSite remoteSite) {
    setId(id);
    setName(name);
    setMoRef(groupMoRef);
    setInventory(remoteSite.getInventory());
    setDeployment(remoteSite.getDeployment());

    _remoteSite = remoteSite;
    _replicationProvider = new VrReplicationsProvider(remoteSite);

    this.rpo = rpo;
  }

  @VsoMethod(description = "Stop replication")
  public Task unconfigure(boolean leaveReplicaDisks) {
    _logger.info("Executing Stop (unconfigure) on replication {}", getName());
    return TaskBuilder.build(this, doUnconfigure(leaveReplicaDisks));
  }

  private ManagedObjectReference doUnconfigure(boolean leaveReplicaDisks) {
    try {
      // The login has to happen before the stub call below; ROBO groups log into their own HMS
      // server instead of the remote site.
      if (isRobo()) {
        loginToRoboHmsServer();
      } else {
        getRemoteSite().loginRemoteSite();
      }
      return getGroupStub().unconfigure(leaveReplicaDisks);
    } catch (HmsMethodFault e) {
      // Wraps the checked fault so that the message carries the group name.
      throw ExceptionsDecorator.getRuntimeException(e, "Unconfigure failed for group %s", getName());
    }
  }

  @Override
  public PrimaryVcGroup getGroupStub() {
    return getLocalHmsServer().createStub(PrimaryVcGroup.class, getMoRef());
  }

  @VsoMethod(description = "Reconfigures a replication group")
  public Task reConfigureReplicationTo(ReplicationSettings settings) throws Exception {

    Group group = getLocalHmsServer().createStub(Group.class, getMoRef());
    VirtualMachine hmsVm = getLocalHmsServer().createStub(VirtualMachine.class, group.getVms()[0]);

    Group.Spec groupSpec = group.currentSpec();

    Group.VcReplicationSpec vcReplicationSpec = (new VcReplicationSpecCreator(
        this.getLocalVcServer(),
        hmsVm.getInfo().getVm().getValue(),
        getTargetServer(),
        settings
        )).update(groupSpec, settings);

    _logger.info("Executing Reconfigure  on replication {} with VcReplicationSpec {}", getName(), vcReplicationSpec);
    ManagedObjectReference taskMoref = group.reconfigure(vcReplicationSpec);

    return TaskBuilder.build(this, taskMoref);
  }

  @VsoMethod(description = "Collects all data for given replication")
  public VrReplicationDetailsData getReplicationData() {

    // Logging in first means every later call in this method runs after the remote login,
    // including the target-server guid lookup.
    _remoteSite.loginRemoteSite();

    Group gr = getLocalHmsServer().createStub(Group.class, getMoRef());

    ReplicationTabularInfo tabularInfo = gr.getTabularInfo();
    Group.ExtendedInfo extendedInfo = gr.getExtendedInfo();
    String targetVcGuid = getTargetVCGuid();

    _logger.trace("Getting replication data for replication {}", getName());
    // Tabular and extended info are fetched here, so the provider receives one snapshot and does
    // not query the group itself.
    return _replicationProvider.getData(gr._getRef(), getLocalVcServer(), targetVcGuid, extendedInfo, tabularInfo);
  }

  @VsoMethod(description = "Get the group created as a result of executing the task")
  public VcToVcSourceGroup getConfigureReplicationTaskResult(Task task) {
    Object taskResult = task.getResult();
    if (taskResult instanceof ManagedObjectReference) {
      return new VcToVcSourceGroupBuilder(_remoteSite).build((ManagedObjectReference) taskResult);
    }

    return null;
  }

  @VsoMethod(description = "Retrieve datastores at this site")
  public List<RemoteDatastore> getDatastores(StorageProfile storageProfile) {
    _logger.trace("Getting datastores for VC {}, compatible with storage profile {}", getRemoteSite().getUri(), storageProfile.getName());
    return (new RemoteDatastoreBuilder(_remoteSite, storageProfile)).build();
  }

  @VsoMethod(description = "Retrieve VM home datastore")
  public RemoteDatastore getTargetDatastoreVmHome() {
    _logger.trace("Getting VM home datastore for replication {}", getName());
    Group group = getLocalHmsServer().createStub(Group.class, getMoRef());
    Group.ExtendedInfo extendedInfo = group.getExtendedInfo();
    if (ArrayUtils.isEmpty(extendedInfo.getVm())) {
      return null;
    }
    VirtualMachineExtendedInfo vmExtInfo = extendedInfo.getVm()[0];

    ManagedObjectReference datastoreRef = vmExtInfo.getConfigFileLocation().getDatastore();
    Datastore datastore = _remoteSite.getServer().createStub(Datastore.class, datastoreRef);
    return new RemoteDatastoreBuilder(_remoteSite).build(datastoreRef, "", datastore);
  }

  @VsoMethod(description = "Retrieve the common disk type.")
  public DiskType getCommonDiskType() {
    _logger.trace("Getting the common disk type (if any) for replication {}", getName());
    Group group = getLocalHmsServer().createStub(Group.class, getMoRef());
    Group.ExtendedInfo extendedInfo = group.getExtendedInfo();
    // Returns null when there is no VM, or when the first VM lists no disks, so the loop below
    // always has at least one disk.
    if (ArrayUtils.isEmpty(extendedInfo.getVm()) || ArrayUtils.isEmpty(extendedInfo.getVm()[0].getDisks())) {
      return null;
    }
    VirtualMachineExtendedInfo vmExtInfo = extendedInfo.getVm()[0];

    // a common disk type exists only if all disks have the same type
    Disk[] enabledDisks = vmExtInfo.getDisks();
    String commonDiskTypeId = enabledDisks.length > 0 ? enabledDisks[0].getVirtualDiskType() : null;
    // Compares every disk with the first one's type. For types A, A the result is A; for A, B it
    // returns null at the second disk. If all disks report null, the loop passes and a DiskType is
    // built with a null id.
    for (Disk disk : enabledDisks) {
      String currentDiskTypeId = disk.getVirtualDiskType();
      if (!Objects.equals(commonDiskTypeId, currentDiskTypeId)) {
        return null;
      }
    }

    return new DiskType(ReplicationUtil.getDiskTypeName(commonDiskTypeId), commonDiskTypeId, getInventory(), getDeployment());
  }

  @VsoMethod(description = "Retrieve the common storage profile.")
  public StorageProfile getCommonStorageProfile() {
    _logger.trace("Getting the common storage profile (if any) for replication {}", getName());
    Group group = getLocalHmsServer().createStub(Group.class, getMoRef());
    Group.ExtendedInfo extendedInfo = group.getExtendedInfo();
    if (ArrayUtils.isEmpty(extendedInfo.getVm()) || ArrayUtils.isEmpty(extendedInfo.getVm()[0].getDisks())) {
      return null;
    }
    VirtualMachineExtendedInfo vmExtInfo = extendedInfo.getVm()[0];

    // a common storage profile exists only if all disks have the same profile
    Disk[] enabledDisks = vmExtInfo.getDisks();
    String commonStorageProfileId = null;
    boolean isFirstProfile = true;
    for (Disk disk : enabledDisks) {
      if (isFirstProfile) {
        // The first disk sets the reference id and is then compared with itself, which always
        // matches.
        commonStorageProfileId = disk.getStorageProfileId() != null ? disk.getStorageProfileId().getUniqueId() : null;
        isFirstProfile = false;
      }

      String currentStorageProfileId = disk.getStorageProfileId() != null ? disk.getStorageProfileId().getUniqueId() : null;
      if (!Objects.equals(commonStorageProfileId, currentStorageProfileId)) {
        return null;
      }
    }

    // The SPBM server is created for the target vCenter, so the profile is resolved at the remote
    // site.
    IVcServer remoteVcServer = getTargetServer();
    ISpbmServer spbmServer = getDeployment().createSpbmServer(remoteVcServer);
    ProfileManager profileManager = spbmServer.getProfileManager();

    // The SPBM login happens after the profile manager is obtained but before the profile lookup
    // that uses it.
    _remoteSite.loginSpbmServer();

    StorageProfile commonStorageProfile = ReplicationUtil.getStorageProfile(commonStorageProfileId, profileManager);
    commonStorageProfile.setInventory(getInventory());
    commonStorageProfile.setDeployment(getDeployment());
    return commonStorageProfile;
  }

  private String getTargetVCGuid() {
    return getTargetServer().getServerGuid();
  }

  public IVcServer getTargetServer() {
    return _remoteSite.getServer();
  }

  public VcRemoteSite getRemoteSite() {
    return _remoteSite;
  }

  @VsoMethod(description = "Retrieve the recovery solution of this replication.")
  public String getRecoverySolution(String userName, String password) {
    IHmsServer peerHmsServer = new HmsServer(_remoteSite.getServer().getHmsExtensionUri(), _remoteSite.getServer().getHmsExtensionThumbprint());
    peerHmsServer.loginHmsServer(_remoteSite.getLsUri(), userName, password.toCharArray());
    RecoveryManager recoveryManager = peerHmsServer.getRecoveryManager();

    ManagedObjectReference peerRef = getGroupStub().getExtendedInfo().getPeer();
    MoKeyedStringValue[] result = recoveryManager.getGroupsRecoverySolution(new ManagedObjectReference[]{peerRef});
    if (ArrayUtils.isEmpty(result)) {
      return "Replication not found!";
    }
    if (result[0].getFault() != null) {
      return result[0].getFault().getMessage();
    }
    if (result[0].getValue() == null) {
      return "This replication's recovery is managed by VR!";
    } else if ("com.vmware.vcDr".equals(result[0].getValue())) {
      return "This replication's recovery is managed by SRM!";
    }
    return result[0].getValue();
  }

  @VsoMethod
  public String getReplicationTestBubbleStatus(String userName, String password) {
    IHmsServer peerHmsServer = new HmsServer(_remoteSite.getServer().getHmsExtensionUri(), _remoteSite.getServer().getHmsExtensionThumbprint());
    peerHmsServer.loginHmsServer(_remoteSite.getLsUri(), userName, password.toCharArray());

    try {
      ReplicaManager replicaManager = peerHmsServer.getReplicaManager();

      GroupImage replicaImage = replicaManager.getGroupImage(getGroupStub().getExtendedInfo().getPeer());
      if (replicaImage != null && replicaImage.isIsTestBubbleImage()) {
        return "The replication has a test bubble image. Test cleanup needs to be performed before VM recover.";
      } else {
        return "The replication does NOT have a test bubble image.";
      }
    } catch (HmsMethodFault fault) {
      throw ExceptionsDecorator.getRuntimeException(fault);
    }
  }

}
