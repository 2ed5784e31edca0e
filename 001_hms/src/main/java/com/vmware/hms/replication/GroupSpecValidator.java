/*
 * Checks a group replication spec before a replication of one VM is configured or reconfigured,
 * and throws a descriptive fault at the first rule it breaks. Configuration enters through
 * validateConfigSpec and reconfiguration through validateReconfigSpec. Both run
 * validateVcConfigSpec. That method fetches the VM's replication capabilities from the destination
 * site and then checks, in order: name and RPO, the target replication server, each VM and its
 * disks, the simple settings, and finally the enabled capabilities. Database repositories are used
 * to reject destination disks or instance UUIDs that other groups already use. Most faults pass
 * through throwInvalidSpec, which writes the message and logs the whole spec.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.GroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.VersionsUtils;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.RemoteSiteInt;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.hms.util.PathHelper;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.VmReplicationCapability;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmWithInstanceUuid;
import com.vmware.vim.binding.hms.fault.DiskCapacityInconsistencyFault;
import com.vmware.vim.binding.hms.fault.DormantReplicationExistsFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecDiskAlreadyUsedFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecEmptyGroupNameFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecGroupNameTooLongFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecInvalidRpoValueFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecOverwriteSourceVmDiskFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecOverwriteSourceVmFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecTargetVrServerConnectedCheckFailedFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecTargetVrServerFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecTargetVrServerNotConnectedFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecTargetVrServerNotFoundFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecVmNotInGroupFault;
import com.vmware.vim.binding.hms.fault.ReplicationNotSupportedForVmFault;
import com.vmware.vim.binding.hms.fault.UnsupportedDiskTypeFault;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreNotFound;
import com.vmware.vim.binding.hms.remote.ServerInfo;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class GroupSpecValidator {
   /**
    * The logger name joins the prefix with a Class object. Class.toString adds the word "class"
    * and a space, so the result is "hms.replication.class " followed by the full class name.
    */
   protected static final Logger log = LoggerFactory.getLogger(new StringBuilder().append("hms.replication.").append(GroupSpecValidator.class).toString());
   /**
    * Public property names that are placed into faults. The code below also writes these strings
    * as literals.
    */
   public static final String INVALID_PROP_RPO = "Spec.settings.rpo";
   public static final String INVALID_PROP_ON_DISK_MISMATCH = "configSpec.vms.disks";
   private static final long KB_SIZE = 1024L;
   private static final String AGENT_EXTENSION_KEY = "com.vmware.vim.eam";
   private static final String HOST_AGENT_TYPE = "agent";
   private static final String CLUSTER_AGENT_TYPE = "cluster-agent";
   /**
    * Extra-config keys that isAgentManagedVm looks for on VMs whose managing extension is the
    * agent manager.
    */
   private static final String OVF_PACKAGE_URL = "eam.agent.ovfPackageUrl";
   private static final String AGENCY_MO_ID = "eam.agent.agencyMoId";
   private static final String AGENT_MO_ID = "eam.agent.agentMoId";
   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;
   @Autowired
   private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;
   @Autowired
   private TagGateway tagGateway;
   @Autowired
   private ConfigService configService;
   @Autowired
   private VmodlCapabilitiesAdapter vmodlCapsAdapter;
   /**
    * Set only by the constructor. getVmReplicationCapabilities uses it to reach the remote site.
    */
   private SiteManagerInt siteManager;

   public GroupSpecValidator(SiteManagerInt siteManagerInt) {
      this.siteManager = siteManagerInt;
   }

   /**
    * Configuration always runs the full field check (validateAllSpecFields is true). After that,
    * it rejects destination disks that an existing primary group already uses. Reconfiguration
    * skips that second step.
    */
   public void validateConfigSpec(UUID siteUuid, Group.VcReplicationSpec configSpec, boolean isAdminUser, boolean optimizeReprotect) throws HmsException {
      this.validateVcConfigSpec(siteUuid, configSpec, true, isAdminUser, optimizeReprotect);
      this.validateDestinationDiskNotUsed(configSpec, siteUuid);
   }

   private void validateVcConfigSpec(UUID siteUuid, Group.VcReplicationSpec configSpec, boolean validateAllSpecFields, boolean isAdminUser, boolean optimizeReprotect) throws HmsException {
      // Capabilities are requested for the first VM only, before its count is checked. A scaleOut
      // setting of true selects a different minimum RPO; a null scaleOut counts as false.
      ReplicationCapabilities vmCaps = this.getVmReplicationCapabilities(siteUuid, configSpec.getVms()[0].getVm().getValue());
      validateConfigSpecCommon(configSpec, configSpec.getVms(), vmCaps.getMinRpo(Boolean.TRUE.equals(configSpec.getSettings().getScaleOut())));
      validateHbrServer(siteUuid, configSpec, isAdminUser);
      // The capabilities are converted once to the binding type. The VM, settings and
      // enabled-capability checks below all share that converted value.
      com.vmware.vim.binding.hms.ReplicationCapabilities vmCapabilities = this.vmodlCapsAdapter.adaptCapabilities(vmCaps, true);
      this.validateVms(siteUuid, configSpec, isAdminUser, optimizeReprotect, vmCapabilities);
      // When false, as some reconfiguration calls pass, the quiesce, compression, encryption,
      // auto-replicate and data-sets settings are not checked. RPO is still checked through
      // validateConfigSpecCommon.
      if (validateAllSpecFields) {
         this.validateSimpleSpecSettings(configSpec, vmCapabilities);
      }

      this.validateEnabledCapabilities(siteUuid, configSpec, vmCapabilities);
   }

   /**
    * A spec must hold exactly one VM. A null array or any other length raises InvalidArgument on
    * "Spec.vms" before name or RPO are looked at.
    */
   private void validateConfigSpecCommon(Group.Spec configSpec, VirtualMachine.VmSpec[] vms, long minRpo) {
      if (vms != null && vms.length == 1) {
         validateName(configSpec, configSpec.settings.name);
         validateRpo(configSpec, minRpo);
      } else {
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("Spec.vms");
         throw fault;
      }
   }

   /**
    * Rethrows the name fault through throwInvalidSpec, so its message gains the property prefix
    * and the spec is logged.
    */
   public void validateName(Group.Spec configSpec, String name) {
      try {
         validateName(name);
      } catch (InvalidSpecFault fault) {
         throwInvalidSpec(fault, configSpec, fault.getMessage());
      }

   }

   /**
    * Null and empty names fail first. Otherwise any name longer than 255 characters fails, so
    * exactly 255 characters is accepted.
    */
   public void validateName(String name) {
      if (StringUtil.isEmptyOrNull(name)) {
         throw new InvalidSpecEmptyGroupNameFault(new StringBuilder().append("Group name cannot be empty or null. Provided name: '").append(name).append("'.").toString(), "Spec.settings.name");
      } else if (name.length() > 255) {
         throw new InvalidSpecGroupNameTooLongFault(new StringBuilder().append("Group name cannot be longer than 255 characters. Provided name: '").append(name).append("'.").toString(), "Spec.settings.name", 255);
      }
   }

   public void validateRpo(Group.Spec configSpec, long minRpo) {
      try {
         validateRpo(configSpec.settings.rpo, minRpo);
      } catch (InvalidSpecFault fault) {
         throwInvalidSpec(fault, configSpec, fault.getMessage());
      }

   }

   /**
    * The minimum is inclusive. With minRpo 15, an RPO of 15 passes and 14 throws
    * InvalidSpecInvalidRpoValueFault.
    */
   public void validateRpo(long rpo, long minRpo) {
      if (rpo < minRpo) {
         throw new InvalidSpecInvalidRpoValueFault(new StringBuilder().append("Group RPO cannot be less than ").append(minRpo).append(". Provided RPO: '").append(rpo).append("'").toString(), "Spec.settings.rpo");
      }
   }

   private void validateHbrServer(UUID siteUuid, Group.Spec configSpec, boolean isAdminUser) {
      // A spec with no target server is accepted, and no remote call is made.
      ManagedObjectReference hbrServerMoId = configSpec.settings.targetHbrServer;
      if (hbrServerMoId != null) {
         try {
            HmsServer hmsServer = this.serverRegistry.getHmsServer(siteUuid);
            // The admin view is used only when the caller is an admin user; otherwise the user
            // view makes the calls to the destination site's site manager.
            HmsServerView hmsView = isAdminUser ? (HmsServerView)hmsServer.getAdminView() : hmsServer.getUserView();
            ManagedObjectReference hmsSiteManagerRef = ((HmsConnectionContext)hmsView.getConnectionContext()).getSic().getSiteManager();
            SiteManager hmsSiteManager = (SiteManager)hmsView.createStub(SiteManager.class, hmsSiteManagerRef);
            SiteManager.ServerInfoKeyedValue[] hbrInfo = hmsSiteManager.getHbrInfo(new ManagedObjectReference[]{hbrServerMoId});
            // throwInvalidSpec always throws. That is why the index access two lines below cannot
            // be reached with an empty result.
            if (hbrInfo.length < 1 || hbrInfo[0].getValue() == null) {
               InvalidSpecTargetVrServerNotFoundFault fault = new InvalidSpecTargetVrServerNotFoundFault();
               fault.setInvalidProperty("Spec.settings.targetHbrServer");
               throwInvalidSpec(fault, configSpec, "The specified VR Server was not found.");
            }

            ServerInfo hbrServerInfo = hbrInfo[0].getValue();
            if (!hbrServerInfo.isConnected()) {
               InvalidSpecTargetVrServerNotConnectedFault fault = new InvalidSpecTargetVrServerNotConnectedFault();
               fault.setInvalidProperty("Spec.settings.targetHbrServer");
               throwInvalidSpec(fault, configSpec, "The specified VR Server is not connected.");
            }
         } catch (InvalidSpecTargetVrServerFault e) {
            throw e;
         } catch (Exception e) {
            String problemDescription = "Invalid VR Server specified. Could not verify connectivity.";
            log.error(problemDescription, e);
            InvalidSpecTargetVrServerConnectedCheckFailedFault fault = new InvalidSpecTargetVrServerConnectedCheckFailedFault();
            fault.setInvalidProperty("Spec.settings.targetHbrServer");
            throwInvalidSpec(fault, configSpec, problemDescription);
         }
      }

   }

   private void validateVms(UUID siteUuid, Group.VcReplicationSpec configSpec, boolean isAdminUser, boolean optimizeReprotect, com.vmware.vim.binding.hms.ReplicationCapabilities vmReplicationCapabilities) throws HmsException {
      // The source is this server's own site. Comparing it with the destination site UUID later
      // tells whether source and target are the same site.
      UUID sourceSiteUuid = this.serverRegistry.getThisServer().getSiteUuid();
      VirtualMachine.VcReplicationVmSpec[] primaryVms = configSpec.getVms();
      VcServerView vcView = this.getLocalVcView(isAdminUser);
      VirtualMachine.VcReplicationVmSpec[] vmSpecs = primaryVms;
      int vmCount = primaryVms.length;

      for(int i = 0; i < vmCount; ++i) {
         VirtualMachine.VcReplicationVmSpec vm = vmSpecs[i];
         // Each VM's config file path is length-checked before any VC call is made for that VM.
         PathHelper.validatePathLength(vm.getConfigFileLocation().getPath(), "spec.vm.configFileLocation");
         ManagedObjectReference vcVmRef = vm.getVm();
         // A dormant replication on the VM blocks configuration unless optimizeReprotect is set.
         // In that case the check is skipped.
         if (!optimizeReprotect && ConfigHelper.dormantReplicationExists(vcView.getHbrManager(), vcVmRef)) {
            DormantReplicationExistsFault fault = new DormantReplicationExistsFault();
            com.vmware.vim.binding.vim.VirtualMachine vcVm = (com.vmware.vim.binding.vim.VirtualMachine)vcView.createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmRef);
            fault.setVcVmName(vcVm.getName());
            fault.setMessage(new StringBuilder().append("Dormant replication is configured for VM[").append(vcVmRef).append("] ").append("Cannot configure new replication.").toString());
            throw fault;
         }

         // The VM config is read once here and shared by the agent check and the overwrite check.
         // validateVmDisks fetches its own copy.
         com.vmware.vim.binding.vim.VirtualMachine vcVm = (com.vmware.vim.binding.vim.VirtualMachine)vcView.createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmRef);
         ConfigInfo configInfo = vcVm.getConfig();
         if (this.isAgentManagedVm(configInfo)) {
            InvalidSpecFault fault = new InvalidSpecFault();
            fault.setInvalidProperty("Spec.vms");
            fault.setOriginalMessage(new StringBuilder().append("Cannot replicate agent-managed VM: ").append(vm.getVm().getValue()).toString());
            throw fault;
         }

         checkNotOverwriteSourceVm(vcView, sourceSiteUuid, siteUuid, configSpec, configInfo, vm);
         // Excluded disk keys come from the VM spec through ConfigHelper and are passed separately
         // from the included disks.
         this.validateVmDisks(vcView, vcVmRef, configSpec, sourceSiteUuid, siteUuid, vm.getDisks(), ConfigHelper.DiskUtils.extractExcludedDisks(vm), vmReplicationCapabilities);
      }

   }

   // VMs deployed and managed by the ESX Agent Manager cannot be replicated
   private boolean isAgentManagedVm(ConfigInfo config) {
      // A VM counts as agent-managed only when its managing extension key matches and its extra
      // config holds the required keys. An "agent" type needs two keys; a "cluster-agent" type
      // also needs the agent MoId key. Any other type returns false.
      if (config == null) {
         return false;
      } else {
         ManagedByInfo managedByInfo = config.getManagedBy();
         if (managedByInfo == null) {
            return false;
         } else {
            String type = managedByInfo.getType();
            if (!"com.vmware.vim.eam".equals(managedByInfo.getExtensionKey())) {
               return false;
            } else {
               // Only the option keys matter here, so they are gathered into a set and checked for
               // membership.
               Set<String> extraConfigKeys = Arrays.stream(config.getExtraConfig()).map(OptionValue::getKey).collect(Collectors.toSet());
               if ("agent".equals(type)) {
                  return extraConfigKeys.contains("eam.agent.ovfPackageUrl") && extraConfigKeys.contains("eam.agent.agencyMoId");
               } else if ("cluster-agent".equals(type)) {
                  return extraConfigKeys.contains("eam.agent.ovfPackageUrl") && extraConfigKeys.contains("eam.agent.agencyMoId") && extraConfigKeys.contains("eam.agent.agentMoId");
               } else {
                  return false;
               }
            }
         }
      }
   }

   /**
    * Runs in three passes. First, each non-excluded VM disk is checked for a whole-KB capacity, a
    * supported controller and a supported source type. Next, every VM disk must be either included
    * or excluded, exactly once. Last, each included disk's destination type, overwrite risk and
    * path lengths are checked.
    */
   private void validateVmDisks(VcServerView vcView, ManagedObjectReference vcVmRef, Group.Spec configSpec, UUID sourceSiteUuid, UUID destinationSiteUuid, Disk[] disks, int[] excludedDisks, com.vmware.vim.binding.hms.ReplicationCapabilities vmReplicationCapabilities) throws HmsException {
      com.vmware.vim.binding.vim.VirtualMachine vcVm = (com.vmware.vim.binding.vim.VirtualMachine)vcView.createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmRef);
      ConfigInfo configInfo = vcVm.getConfig();
      // Keys of every virtual disk on the VM, collected so they can be matched against the spec's
      // included and excluded keys.
      Set<Integer> vmDiskKeys = new HashSet<>();
      Set<VirtualDisk> vmDisks = new HashSet<>();
      VirtualHardware hardware = configInfo.getHardware();
      VirtualDevice[] devices = hardware.device;
      int deviceCount = devices.length;

      for(int i = 0; i < deviceCount; ++i) {
         VirtualDevice device = devices[i];
         if (device instanceof VirtualDisk) {
            VirtualDisk vdisk = (VirtualDisk)device;
            vmDiskKeys.add(vdisk.getKey());
            vmDisks.add(vdisk);
         }
      }

      Set<Integer> excludedDisksSet = new HashSet<>();
      if (excludedDisks != null) {
         int excludedCount = excludedDisks.length;

         for(int i = 0; i < excludedCount; ++i) {
            int excludedDiskKey = excludedDisks[i];
            excludedDisksSet.add(excludedDiskKey);
         }
      }

      // Excluded disks skip all source-side checks, so an excluded disk with an odd capacity or
      // unsupported type does not block the spec.
      for(VirtualDisk vdisk : vmDisks) {
         if (excludedDisksSet.contains(vdisk.getKey())) {
            continue;
         }

         if (vdisk.capacityInBytes != null) {
            // The byte capacity must be a whole number of kilobytes. For example, 10737418240
            // bytes leaves remainder 0 and passes, while 10737418752 bytes leaves 512 and throws.
            long remainderInBytes = vdisk.capacityInBytes % KB_SIZE;
            if (remainderInBytes != 0L) {
               DiskCapacityInconsistencyFault fault = new DiskCapacityInconsistencyFault();
               fault.setInvalidProperty(new StringBuilder().append("vms['").append(vcVmRef.getValue()).append("'].disk['").append(vdisk.getKey()).append("'].capacityInBytes").toString());
               fault.setDeviceKey(vdisk.key);
               fault.setCapacityInBytes(vdisk.capacityInBytes);
               fault.setCapacityInKB(vdisk.capacityInKB);
               fault.setRemainderInBytes(remainderInBytes);
               fault.setMessage(new StringBuilder().append("Capacity specified in bytes (").append(vdisk.capacityInBytes).append(") ").append("cannot be converted to capacity specified in kilobytes (").append(vdisk.capacityInKB).append(") ").append("for device: ").append(vdisk.getKey()).append(", remainder is: ").append(remainderInBytes).append(" bytes.").toString());
               throw fault;
            }
         }

         // Check the controller the disk is attached to
         VirtualDevice[] controllerCandidates = hardware.device;
         int candidateCount = controllerCandidates.length;

         // Looks for the device whose key equals the disk's controller key and casts it to a
         // controller. Only the first match is checked, and a disk with no matching device is not
         // checked at all.
         for(int i = 0; i < candidateCount; ++i) {
            VirtualDevice device = controllerCandidates[i];
            if (Objects.equals(device.getKey(), vdisk.getControllerKey())) {
               // Whether NVMe controllers count as supported depends on the peer's capabilities
               // flag.
               if (!ConfigHelper.DiskUtils.isSupportedControllerType((VirtualController)device, vmReplicationCapabilities.getNvmeDiskControllersSupported())) {
                  InvalidSpecFault fault = new InvalidSpecFault();
                  fault.setInvalidProperty("Spec.vms");
                  fault.setMessage(new StringBuilder().append("Unsupported controller type (").append(device.getClass().getName()).append(") of device ").append(vdisk.getKey()).append(" for VM ").append(vcVmRef.getValue()).toString());
                  throw fault;
               }
               break;
            }
         }

         VirtualDevice.BackingInfo backingInfo = vdisk.getBacking();
         // Only file-backed disks have their base type checked. Other backing kinds pass this
         // step.
         if (backingInfo instanceof VirtualDevice.FileBackingInfo) {
            VirtualDiskManager.VirtualDiskType diskType = ConfigHelper.DiskUtils.getBaseDiskType((VirtualDevice.FileBackingInfo)backingInfo);
            if (!ConfigHelper.DiskUtils.isSupportedSourceDiskType(diskType)) {
               log.error(new StringBuilder().append("Unsupported disk type: ").append(diskType).toString());
               UnsupportedDiskTypeFault fault = new UnsupportedDiskTypeFault();
               fault.setInvalidProperty(new StringBuilder().append("vms['").append(vcVmRef.getValue()).append("'].disk['").append(vdisk.getKey()).append("'].diskType").toString());
               fault.setDeviceKey(vdisk.getKey());
               fault.setMessage(new StringBuilder().append("Unsupported disk type: ").append(diskType).append(", for device: ").append(vdisk.getKey()).toString());
               throw fault;
            }
         }
      }

      // The size is taken before keys are removed below, so the later count comparison uses the
      // VM's full disk count.
      int vmDiskCount = vmDiskKeys.size();
      Set<Integer> configuredDisks = new HashSet<>();
      if (disks != null) {
         int diskCount = disks.length;

         for(int i = 0; i < diskCount; ++i) {
            Disk disk = disks[i];
            int deviceKey = disk.getDeviceKey();
            configuredDisks.add(deviceKey);
         }
      }

      log.info(new StringBuilder().append("Included disks: ").append(configuredDisks).toString());
      log.info(new StringBuilder().append("Excluded disks: ").append(excludedDisksSet).toString());
      log.info(new StringBuilder().append("Current VM disks: ").append(vmDiskKeys).toString());
      // Duplicate keys within the included list or within the excluded list collapse in the sets.
      // A key present in both lists is counted twice.
      int specifiedDisksCount = configuredDisks.size() + excludedDisksSet.size();

      for(int diskKey : configuredDisks) {
         vmDiskKeys.remove(diskKey);
      }

      for(int diskKey : excludedDisksSet) {
         vmDiskKeys.remove(diskKey);
      }

      String faultMessage;
      // Any VM disk key left after both removals is in neither list. All such keys go into one
      // message.
      if (vmDiskKeys.size() > 0) {
         faultMessage = new StringBuilder().append("Invalid configuration spec. Some disks are not specified for replication, nor excluded. VM: ").append(vcVmRef).append(" disks with keys:").toString();

         for(int diskKey : vmDiskKeys) {
            faultMessage = new StringBuilder().append(faultMessage).append(" ").append(diskKey).toString();
         }

         faultMessage = new StringBuilder().append(faultMessage).append(".").toString();
         log.info(faultMessage);
         RuntimeFault fault = new InvalidArgument("configSpec.vms.disks");
         fault.setMessage(faultMessage);
         throw fault;
      }

      // A count mismatch here means a disk is both included and excluded
      if (vmDiskCount != specifiedDisksCount) {
         faultMessage = new StringBuilder().append("Invalid configuration spec. There are disks that are included and in the same time excluded for replication. VM: ").append(vcVmRef).append(" .").toString();
         log.info(faultMessage);
         RuntimeFault fault = new InvalidArgument("configSpec.vms.disks");
         fault.setMessage(faultMessage);
         throw fault;
      }

      // Once the count check has passed, every included key exists on the VM, so the lookup below
      // finds its source disk.
      if (disks != null) {
         Map<Integer, VirtualDisk> disksConfigInfo = ConfigHelper.DiskUtils.getVirtualDisksByDeviceKey(configInfo);
         int diskCount = disks.length;

         for(int i = 0; i < diskCount; ++i) {
            Disk disk = disks[i];
            int deviceKey = disk.getDeviceKey();
            // A key that is both included and excluded cannot reach this point. The check still
            // skips excluded keys.
            if (!excludedDisksSet.contains(deviceKey)) {
               validateDestinationDiskType(disk);
               checkNotOverwriteSourceVmDisk(vcView, sourceSiteUuid, destinationSiteUuid, configSpec, disksConfigInfo.get(deviceKey), disk);
               PathHelper.validatePathLength(disk.getDestination().getPath(), "spec.vm.disks.destination");
               PathHelper.validateFileNameLength(disk.getDestination().getFileName(), "spec.vm.disks.destination");
            }
         }
      }
   }

   @Transactional(
      readOnly = true
   )
   private void validateDestinationDiskNotUsed(Group.VcReplicationSpec groupSpec, UUID siteUuid) {
      // A spec with a null VM array passes without any query.
      if (groupSpec.getVms() != null) {
         // Every existing group that uses one of the destination disks is a conflict
         Predicate<GroupEntity> rejectIfGroup = (group) -> {
            return false;
         };
         VirtualMachine.VcReplicationVmSpec[] vms = groupSpec.getVms();
         int vmCount = vms.length;

         for(int i = 0; i < vmCount; ++i) {
            VirtualMachine.VcReplicationVmSpec vm = vms[i];
            validateDestinationDiskUsages(siteUuid, vm, rejectIfGroup, groupSpec, this.primaryGroupRepository);
         }

      }
   }

   /**
    * Checks a replication's destination disks in the secondary-group repository. A group whose MO
    * value equals replicationMoValue is allowed to hold these disks, because it is the replication
    * itself.
    */
   public void validateDestinationDiskOfReplication(UUID siteUuid, VirtualMachineEntity vmEntity, String replicationMoValue, Group.VcReplicationSpec groupSpec) {
      VirtualMachine.VcReplicationVmSpec vm = vmEntity.getSpec();
      Predicate<GroupEntity> isTheReplicationGroup = (group) -> {
         return group.getMoValue().equals(replicationMoValue);
      };
      validateDestinationDiskUsages(siteUuid, vm, isTheReplicationGroup, groupSpec, this.secondaryGroupRepository);
   }

   /**
    * Collects each disk's destination and asks the repository which groups use any of them, with
    * the paths each group uses. If every group found passes the filter (including when none are
    * found), the spec is accepted. Otherwise the accepted groups are dropped and the rest are
    * reported.
    */
   private void validateDestinationDiskUsages(UUID siteUuid, VirtualMachine.VcReplicationVmSpec vmSpec, Predicate<GroupEntity> groupFilter, Group.VcReplicationSpec groupSpec, GroupRepository groupRepository) {
      Disk[] disks = vmSpec.getDisks();
      // A VM spec with no disks, whether null or empty, skips the query.
      if (!ArrayUtils.isEmpty(disks)) {
         List<DatastorePath> datastorePaths = new ArrayList<>();
         int diskCount = disks.length;

         for(int i = 0; i < diskCount; ++i) {
            Disk disk = disks[i];
            datastorePaths.add(disk.destination);
         }

         Map<? extends GroupEntity, List<DatastorePath>> groupsUsingTheDisk = groupRepository.findGroupsByDestinationDisk(siteUuid, datastorePaths);
         if (!groupsUsingTheDisk.keySet().stream().allMatch(groupFilter)) {
            // Removes the allowed groups from the key set of the returned map, so that only
            // conflicting groups and their paths are left for the message.
            groupsUsingTheDisk.keySet().removeIf(groupFilter);
            Set<DatastorePath> disksUsed = groupsUsingTheDisk.values().stream().flatMap((list) -> {
               return list.stream();
            }).collect(Collectors.toSet());
            String message = new StringBuilder().append("Disks already used at paths: '").append(disksUsed.stream().map((usedDisk) -> {
               return usedDisk.getPath();
            }).collect(Collectors.toList())).append("', filenames: '").append(disksUsed.stream().map((usedDisk) -> {
               return usedDisk.getFileName();
            }).collect(Collectors.toList())).append("'. Problematic groups using those disks: '").append(groupsUsingTheDisk.keySet().stream().map((group) -> {
               return group.getName();
            }).collect(Collectors.toList())).append("'.").toString();
            InvalidSpecDiskAlreadyUsedFault fault = new InvalidSpecDiskAlreadyUsedFault();
            fault.setInvalidProperty("Spec.vms.disks");
            // The fault carries the datastore, path and file name of one used disk. That disk is
            // the first element of a hash set, so which one is chosen is not defined.
            DatastorePath diskEntity = (DatastorePath)disksUsed.toArray()[0];
            fault.setDatastoreMoId(diskEntity.getDatastore().getValue());
            fault.setPath(diskEntity.getPath());
            fault.setFileName(diskEntity.getFileName());
            throwInvalidSpec(fault, groupSpec, message);
         }

      }
   }

   /**
    * A null type means none was requested and is accepted. Otherwise the text must name a
    * VirtualDiskType constant exactly. An unknown name makes valueOf throw
    * IllegalArgumentException, which is reported as an invalid disk type.
    */
   private static void validateDestinationDiskType(Disk disk) {
      if (disk.getVirtualDiskType() != null) {
         try {
            VirtualDiskManager.VirtualDiskType diskType = VirtualDiskManager.VirtualDiskType.valueOf(disk.getVirtualDiskType());
            if (!ConfigHelper.DiskUtils.isSupportedDestinationDiskType(diskType)) {
               InvalidArgument fault = new InvalidArgument("disk.virtualDiskType");
               fault.setMessage(new StringBuilder().append("Unsupported destination disk type ").append(diskType).append(" was specified for disk key: ").append(disk.getDeviceKey()).toString());
               throw fault;
            }
         } catch (IllegalArgumentException e) {
            InvalidArgument fault = new InvalidArgument("disk.virtualDiskType");
            fault.setMessage(new StringBuilder().append("Invalid disk type was specified for disk key: ").append(disk.getDeviceKey()).toString());
            throw fault;
         }
      }

   }

   private void checkNotOverwriteSourceVm(VcServerView vcView, UUID sourceSiteUuid, UUID destinationSiteUuid, Group.VcReplicationSpec configSpec, ConfigInfo configInfo, VirtualMachine.VcReplicationVmSpec vm) throws HmsException {
      // The check only applies when source and destination are the same site. It also stops when
      // the first VM's home datastore value is empty, which the flag treats as a datastore
      // cluster.
      boolean isntRoboReplication = !sourceSiteUuid.equals(destinationSiteUuid);
      boolean vmHomeTargetIsDsCluster = "".equals(configSpec.getVms()[0].getConfigFileLocation().getDatastore().getValue());
      if (isntRoboReplication || vmHomeTargetIsDsCluster) {
         return;
      }

      String sourceVmPathName = configInfo.getFiles().getVmPathName();
      if (sourceVmPathName != null) {
         try {
            // Both locations are reduced to datastore name and path, so that a friendly root
            // folder name in the target can be compared with the real source folder.
            PathHelper.PathComponents sourceVmLocation = PathHelper.splitDatastorePath(sourceVmPathName);
            String folderPath = DatastoreHelper.replaceRootDirFriendlyNameInPath(vm.getConfigFileLocation().getDatastore().getValue(), vm.getConfigFileLocation().getPath(), null, vcView);
            String destinationVmPath = PathHelper.formatDatastorePath(vcView, vm.getConfigFileLocation().getDatastore(), folderPath, (String)null);
            PathHelper.PathComponents destinationVmLocation = PathHelper.splitDatastorePath(destinationVmPath);
            // When splitting the formatted target gives no path, its only component landed in the
            // file name. Moving it into the path lets it be compared with the source's folder.
            if (StringUtil.isEmptyOrNull(destinationVmLocation.getPath())) {
               destinationVmLocation.setPath(destinationVmLocation.getFileName());
               destinationVmLocation.setFileName((String)null);
            }

            // Only datastore name and folder are compared, not file names. A target in the same
            // folder as the source VM's config file is rejected.
            if (!sourceVmLocation.getDatastoreName().equals(destinationVmLocation.getDatastoreName()) || !sourceVmLocation.getPath().equals(destinationVmLocation.getPath())) {
               return;
            }

            String problemDescription = "Invalid target location specified. Cannot replicate over the source virtual machine.";
            InvalidSpecOverwriteSourceVmFault fault = new InvalidSpecOverwriteSourceVmFault();
            fault.setInvalidProperty("Spec.settings.vms.configFileLocation");
            throwInvalidSpec(fault, configSpec, problemDescription);
         } catch (ParseException e) {
            // A path that cannot be parsed is logged, and the check is skipped without failing the
            // spec.
            log.warn(new StringBuilder().append("Failed to perform check for same VM in self-pair case: ").append(e).toString(), e);
         }

      }
   }

   private void checkNotOverwriteSourceVmDisk(VcServerView vcView, UUID sourceSiteUuid, UUID destinationSiteUuid, Group.Spec configSpec, VirtualDisk originalDisk, Disk disk) throws HmsException {
      boolean isntRoboReplication = !sourceSiteUuid.equals(destinationSiteUuid);
      // Applies only to same-site pairs with a concrete target datastore. An empty datastore value
      // skips the check.
      boolean diskTargetIsDsCluster = "".equals(disk.getDestination().getDatastore().getValue());
      if (isntRoboReplication || diskTargetIsDsCluster) {
         return;
      }

      DatastorePath destination = disk.getDestination();
      DatastorePath originalLocation = ConfigHelper.DiskUtils.getBackingFileLocation(originalDisk);
      String destinationPath = DatastoreHelper.replaceRootDirFriendlyNameInPath(destination.getDatastore().getValue(), destination.getPath(), null, vcView);
      // Matches when datastore MoId and folder equal the source backing file's location. The file
      // name must also match unless the target leaves it null, so a null file name in the source
      // folder is always rejected.
      if (destination.getDatastore().getValue().equals(originalLocation.getDatastore().getValue()) && destinationPath.equals(originalLocation.getPath()) && (destination.getFileName() == null || destination.getFileName().equals(originalLocation.getFileName()))) {
         String path = PathHelper.formatDatastorePath(vcView, originalLocation.getDatastore(), originalLocation.getPath(), originalLocation.getFileName());
         String problemDescription = new StringBuilder().append("Invalid target location specified. Cannot replicate over source virtual machine disk - '").append(path).append("' is given as target location.").toString();
         InvalidSpecOverwriteSourceVmDiskFault fault = new InvalidSpecOverwriteSourceVmDiskFault();
         fault.setInvalidProperty("Spec.settings.vms.disks.destination");
         fault.setDeviceKey(disk.getDeviceKey());
         fault.setPath(path);
         throwInvalidSpec(fault, configSpec, problemDescription);
      }
   }

   /**
    * Returns the local VC view: the admin view when asked for, otherwise the user view. Any
    * failure while getting it becomes an HMS runtime fault.
    */
   protected VcServerView getLocalVcView(boolean adminViewNeeded) {
      VcServerView vcView = null;

      try {
         VcServer vcServer = this.serverRegistry.getLocalVcServer();
         vcView = adminViewNeeded ? (VcServerView)vcServer.getAdminView() : vcServer.getVcUserView();
         return vcView;
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault("Error getting local VC view", e);
      }
   }

   /**
    * Checks only the first VM. Its home datastore and each disk destination must not be tagged as
    * disabled and must not have summary type "vsanD". The first problem found is thrown.
    */
   public void validateDatastores(Group.VcReplicationSpec configSpec) {
      Objects.requireNonNull(configSpec);
      // Caches summaries by datastore MoId, so a datastore shared by the home folder and several
      // disks is fetched only once.
      Map<String, Datastore.Summary> dsMoIdToSummaryMap = new HashMap<>();
      Set<String> disabledDatastoresMoIds = DatastoreHelper.getDisabledDatastoresByTag(this.tagGateway, this.configService);
      VirtualMachine.VcReplicationVmSpec vmSpec = configSpec.getVms()[0];
      String disabledMsg = "Replication is disabled for datastore ";
      String notSupportedMsg = "Replication is not supported for datastore type ";
      String faultMsg = null;
      // A VM with no config file location skips the home datastore checks, and its disks are still
      // checked.
      ManagedObjectReference vmConfDsMoRef = vmSpec.getConfigFileLocation() != null ? vmSpec.getConfigFileLocation().getDatastore() : null;
      if (vmConfDsMoRef != null) {
         if (disabledDatastoresMoIds.contains(vmConfDsMoRef.getValue())) {
            faultMsg = new StringBuilder().append(disabledMsg).append("'").append(vmConfDsMoRef).append("'").toString();
            throwInvalidSpec(new InvalidSpecFault(faultMsg, "spec.vm.configFileLocation.datastore"), configSpec, faultMsg);
         }

         // An empty MoRef value stands for a datastore cluster, which has no summary to fetch
         Datastore.Summary vmConfDsSummary = dsMoIdToSummaryMap.computeIfAbsent(vmConfDsMoRef.getValue(), (k) -> {
            return "".equals(vmConfDsMoRef.getValue()) ? new Datastore.Summary() : this.getDatastoreSummary(vmConfDsMoRef);
         });
         if ("vsanD".equals(vmConfDsSummary.getType())) {
            faultMsg = new StringBuilder().append(notSupportedMsg).append("'").append("vsanD").append("'").toString();
            throwInvalidSpec(new InvalidSpecFault(faultMsg, "spec.vm.configFileLocation.datastore"), configSpec, faultMsg);
         }
      }

      if (vmSpec.getDisks() != null && vmSpec.getDisks().length != 0) {
         Disk[] disks = vmSpec.getDisks();
         int diskCount = disks.length;

         for(int i = 0; i < diskCount; ++i) {
            Disk disk = disks[i];
            if (disk.getDestination() != null) {
               ManagedObjectReference dsRef = disk.getDestination().getDatastore();
               // The summary is fetched before the disabled-tag test. A missing datastore
               // therefore raises DatastoreNotFound even when it is also disabled.
               Datastore.Summary dsSummary = dsMoIdToSummaryMap.computeIfAbsent(dsRef.getValue(), (k) -> {
                  return "".equals(dsRef.getValue()) ? new Datastore.Summary() : this.getDatastoreSummary(dsRef);
               });
               if (disabledDatastoresMoIds.contains(dsRef.getValue())) {
                  faultMsg = new StringBuilder().append(disabledMsg).append("'").append(dsRef).append("', for disk with device key ").append(disk.getDeviceKey()).toString();
                  throwInvalidSpec(new InvalidSpecFault(faultMsg, "spec.vm.disks.destination.datastore"), configSpec, faultMsg);
               } else if ("vsanD".equals(dsSummary.getType())) {
                  faultMsg = new StringBuilder().append(notSupportedMsg).append("'").append("vsanD").append("', for disk with device key ").append(disk.getDeviceKey()).toString();
                  throwInvalidSpec(new InvalidSpecFault(faultMsg, "spec.vm.disks.destination.datastore"), configSpec, faultMsg);
               }
            }
         }

      }
   }

   /**
    * Reads the summary through the local VC admin view. An object that no longer exists becomes
    * DatastoreNotFound with its MoId; any other failure is wrapped in HmsRuntimeException.
    */
   private Datastore.Summary getDatastoreSummary(ManagedObjectReference dsRef) {
      try {
         return ((Datastore)this.serverRegistry.getLocalVcAdminView().createStub(Datastore.class, dsRef)).getSummary();
      } catch (Exception e) {
         Exception unpacked = FaultFactory.unpackFault(e);
         if (unpacked instanceof ManagedObjectNotFound) {
            throw new DatastoreNotFound(unpacked.getMessage(), dsRef.getValue());
         } else {
            throw new HmsRuntimeException(new StringBuilder().append("Failed to get datastore summary for:").append(dsRef).toString(), e);
         }
      }
   }

   /**
    * Reconfiguration first checks that the spec version matches the stored one. It then checks
    * that each VM already belongs to the group with unchanged disk types, and then runs the full
    * VC validation with optimizeReprotect off.
    */
   public void validateReconfigSpec(Group.VcReplicationSpec configSpec, String oldVersion, Set<String> replicatedVmIds, Map<String, Map<Integer, String>> replicatedVmDestinationDiskTypes, String groupMoId, UUID destinationSiteUuid, boolean validateAllSpecFields, boolean isAdminUser) throws HmsException {
      validateSpecVersion(oldVersion, configSpec.settings.version);
      validateVirtualMachinesMatch(configSpec, replicatedVmIds, replicatedVmDestinationDiskTypes, groupMoId);
      this.validateVcConfigSpec(destinationSiteUuid, configSpec, validateAllSpecFields, isAdminUser, false);
   }

   public void validateSpecVersion(String oldVersion, String newVersion) {
      // Passes only when both versions are equal and non-null. Two null versions still fail.
      if (!StringUtil.equalStrings(newVersion, oldVersion) || newVersion == null) {
         log.debug(new StringBuilder().append(Exceptions.getCurrentMethodName()).append(" spec.version validation failed. Provided version=").append(newVersion).append(", expected ").append(oldVersion).toString());
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("Spec.settings.version");
         fault.setMessage("Bad spec.version.");
         throw fault;
      }
   }

   private static void validateVirtualMachinesMatch(Group.VcReplicationSpec groupSpec, Set<String> replicatedVmIds, Map<String, Map<Integer, String>> replicatedVmDestinationDiskTypes, String groupMoId) {
      VirtualMachine.VcReplicationVmSpec[] vms = groupSpec.getVms();
      int vmCount = vms.length;

      for(int i = 0; i < vmCount; ++i) {
         VirtualMachine.VcReplicationVmSpec vmSpec = vms[i];
         boolean isFound = false;
         // A VM is a member when its MoId value appears in the replicated set of the group.
         if (replicatedVmIds.contains(vmSpec.getVm().getValue())) {
            isFound = true;
         }

         if (!isFound) {
            String message = new StringBuilder().append("VM with MO ID ").append(vmSpec.getVm().getValue()).append(" is not configured for replication in group ").append(groupSpec.getSettings().getName()).append(" (").append(groupMoId).append(").").toString();
            InvalidSpecVmNotInGroupFault fault = new InvalidSpecVmNotInGroupFault();
            fault.setInvalidProperty("Spec.vms");
            fault.setVmMoId(vmSpec.getVm().getValue());
            fault.setGroupName(groupSpec.getSettings().getName());
            fault.setGroupMoId(groupMoId);
            throwInvalidSpec(fault, groupSpec, message);
         }

         // A VM with no stored disk types gets null here, and the disk type check then does
         // nothing.
         Map<Integer, String> replicatedDisksDestinationTypes = replicatedVmDestinationDiskTypes.get(vmSpec.getVm().getValue());
         validateDiskTypeNotChanged(groupSpec, vmSpec, replicatedDisksDestinationTypes);
      }

   }

   /**
    * For each stored disk, looks up the disk with the same key in the spec. A disk missing from
    * the spec, or a null type on either side, is accepted. Two differing non-null types fail.
    */
   private static void validateDiskTypeNotChanged(Group.VcReplicationSpec groupSpec, VirtualMachine.VcReplicationVmSpec vmSpec, Map<Integer, String> replicatedDisksDestinationTypes) {
      if (replicatedDisksDestinationTypes != null) {
         for(Map.Entry<Integer, String> diskDestinationTypeEntry : replicatedDisksDestinationTypes.entrySet()) {
            Disk specDisk = ConfigHelper.DiskUtils.findDisk(vmSpec, diskDestinationTypeEntry.getKey().intValue());
            if (specDisk != null) {
               String oldDiskType = diskDestinationTypeEntry.getValue();
               boolean diskTypeChanged = specDisk.getVirtualDiskType() != null && oldDiskType != null && !StringUtil.equalStrings(specDisk.getVirtualDiskType(), oldDiskType);
               if (diskTypeChanged) {
                  String message = new StringBuilder().append("Disk with key ").append(diskDestinationTypeEntry.getKey()).append(" configured for replication ").append(groupSpec.getSettings().getName()).append(" for VM ").append(vmSpec.getVm().getValue()).append(" is of type ").append(oldDiskType).append(". The reconfiguration").append(" spec specifies different type ").append(specDisk.getVirtualDiskType()).append(", VRMS cannot change the disk type.").toString();
                  InvalidSpecFault fault = new InvalidSpecFault();
                  fault.setInvalidProperty("Spec.vms.disks");
                  throwInvalidSpec(fault, groupSpec, message);
               }
            }
         }
      }

   }

   @Transactional(
      readOnly = true
   )
   public void validateVmInstanceUuid(UUID vmInstanceUuid, String vmName, String newGroupName) throws AlreadyReplicatedVmFault {
      // Any primary VM already replicated with this instance UUID blocks the new group. The fault
      // names that VM, its group and its source site.
      PrimaryVirtualMachineEntity replicatedVm = this.primaryVirtualMachineRepository.findVmForInstanceUuid(vmInstanceUuid);
      if (replicatedVm != null) {
         throw new AlreadyReplicatedVmWithInstanceUuid((String)null, newGroupName, replicatedVm.getPrimaryGroup().getMoValue(), vmName, vmInstanceUuid.toString(), replicatedVm.getPrimaryGroup().getSourceSite().getSiteName(), replicatedVm.getName());
      }
   }

   @Transactional(
      readOnly = true
   )
   public void validateVmInstanceUuid(SecondaryVirtualMachineEntity vm) throws AlreadyReplicatedVmFault {
      // The stored instance UUID must parse as a UUID, or fromString throws. A match in the
      // secondary repository raises the same fault kind, with secondary group details.
      SecondaryVirtualMachineEntity replicatedVm = this.secondaryVirtualMachineRepository.findVmForInstanceUuid(UUID.fromString(vm.getInstanceUuid()));
      if (replicatedVm != null) {
         throw new AlreadyReplicatedVmWithInstanceUuid((String)null, replicatedVm.getSecondaryGroup().getName(), replicatedVm.getSecondaryGroup().getMoValue(), vm.getName(), vm.getInstanceUuid(), replicatedVm.getSecondaryGroup().getSourceSite().getServerName(), replicatedVm.getName());
      }
   }

   /**
    * Always throws. Callers rely on this, so code that follows a call is only reached when the
    * rule held. The message starts with the fault's invalid property, and the full spec goes only
    * to the error log.
    */
   private static void throwInvalidSpec(InvalidSpecFault fault, Group.Spec configSpec, String problemDescription) {
      String message = new StringBuilder().append("Error found in the provided Group.Spec, property '").append(fault.getInvalidProperty()).append("' value is incorrect. ").append(problemDescription).toString();
      fault.setMessage(message);
      log.error(new StringBuilder().append(message).append(" The provided Spec is ").append(ConfigHelper.Strings.getInstance().toString(configSpec)).toString(), fault);
      throw fault;
   }

   private void validateSimpleSpecSettings(Group.VcReplicationSpec configSpec, com.vmware.vim.binding.hms.ReplicationCapabilities vmReplicationCapabilities) {
      log.debug(new StringBuilder().append("Validating configuration specification settings during configure/reconfigure replication for VM: ").append(configSpec.getVms()[0].getVm().getValue()).toString());
      Group.Settings settings = configSpec.getSettings();
      // Checks stop at the first failure. Capabilities are compared with Boolean.FALSE, so a null
      // capability flag counts as supported and lets the setting through.
      if (settings.getRpo() < vmReplicationCapabilities.getMinRpo()) {
         throw getInvalidSpecFault("Spec.settings.rpo", new StringBuilder().append("RPO with value ").append(settings.getRpo()).append(" minutes").toString());
      } else if (Boolean.TRUE.equals(settings.isQuiesceGuestEnabled()) && VmReplicationCapability.QuiesceMode.none.name().equals(vmReplicationCapabilities.getSupportedQuiesceMode())) {
         throw getInvalidSpecFault("Spec.settings.quiesceGuestEnabled", "Guest OS quiescing");
      } else if (Boolean.TRUE.equals(settings.isNetworkCompressionEnabled()) && Boolean.FALSE.equals(vmReplicationCapabilities.isCompressionSupported())) {
         throw getInvalidSpecFault("Spec.settings.networkCompressionEnabled", "Network compression");
      } else if (Boolean.TRUE.equals(settings.getLwdEncryptionEnabled()) && Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported())) {
         throw getInvalidSpecFault("Spec.settings.lwdEncryptionEnabled", "Network traffic encryption");
      } else {
         // The disk type for new disks is checked only when auto-replicate is enabled and a
         // non-blank type is given.
         if (Boolean.TRUE.equals(settings.getAutoReplicateNewDisks())) {
            if (Boolean.FALSE.equals(vmReplicationCapabilities.getSupportsAutoReplicateNewDisks())) {
               throw getInvalidSpecFault("Spec.settings.autoReplicateNewDisks", "Automatic replication of VM disks");
            }

            if (StringUtils.isNotBlank(settings.getAutoReplicateNewDisksType())) {
               String autoReplicateNewDisksType = settings.getAutoReplicateNewDisksType();
               if (Boolean.FALSE.equals(ConfigHelper.DiskUtils.isSupportedDestinationDiskType(autoReplicateNewDisksType))) {
                  throw getInvalidSpecFault("Spec.settings.getAutoReplicateNewDisksType", new StringBuilder().append("Destination disk format '").append(autoReplicateNewDisksType).append("'").toString());
               }
            }
         }

         // The VC connection is fetched whether or not data sets replication is requested. A null
         // context raises IllegalStateException.
         VmodlVersion requiredMinDataSetsReplicationVersion = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinDataSetsReplicationVersion());
         VcConnectionContext connectionContext = (VcConnectionContext)this.getLocalVcView(true).getConnectionContext();
         if (connectionContext == null) {
            throw new IllegalStateException("Failed to obtain VC connection context.");
         } else {
            String vcApiVersion = connectionContext.getSic().getAbout().getApiVersion();
            // Data sets replication needs the local VC API version to be compatible with the
            // minimum version that VmodlVersions gives for that feature.
            if (Boolean.TRUE.equals(settings.getDataSetsReplicationEnabled()) && !VersionsUtils.isVersionCompatible(requiredMinDataSetsReplicationVersion, vcApiVersion)) {
               throw getInvalidSpecFault("Spec.settings.dataSetsReplicationEnabled", "DataSets replication ");
            }
         }
      }
   }

   private void validateEnabledCapabilities(UUID siteId, Group.VcReplicationSpec configSpec, com.vmware.vim.binding.hms.ReplicationCapabilities vmReplicationCapabilities) throws HmsException {
      String vcVmMoid = configSpec.getVms()[0].getVm().getValue();
      log.debug(new StringBuilder().append("Validate enabled capabilities during configure/reconfigure replication for VM: ").append(vcVmMoid).toString());
      // A non-empty list of reasons fails first. The fault carries the whole list in its message
      // and the first reason as its own field.
      if (ArrayUtils.isNotEmpty(vmReplicationCapabilities.getReplicationNotSupportedReasons())) {
         ReplicationNotSupportedForVmFault fault = new ReplicationNotSupportedForVmFault(new StringBuilder().append("Replication is not supported for this VM. Reasons: ").append(Arrays.toString(vmReplicationCapabilities.getReplicationNotSupportedReasons())).toString(), vmReplicationCapabilities.getReplicationNotSupportedReasons()[0]);
         fault.setMessage(fault.getOriginalMessage());
         throw fault;
      } else if (KeyProviderType.nativeProvider.name().equals(vmReplicationCapabilities.getVmEncryptionKeyProviderType()) && (Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) || Boolean.FALSE.equals(vmReplicationCapabilities.getNativeKeyProviderSupported()))) {
         boolean both = Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) && Boolean.FALSE.equals(vmReplicationCapabilities.getNativeKeyProviderSupported());
         // The text names whatever is unsupported. With both false it reads "LWDS and
         // NativeKeyProvider are "; with only LWD encryption false it reads "LWDS is ".
         String notSupported = new StringBuilder().append(Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) ? "LWDS " : "").append(both ? "and " : "").append(Boolean.FALSE.equals(vmReplicationCapabilities.getNativeKeyProviderSupported()) ? "NativeKeyProvider " : "").append(both ? "are " : "is ").toString();
         HmsRuntimeFault fault = new HmsRuntimeFault(new StringBuilder().append("The vSphere Replication configuration of the Virtual Machine has an issue: Virtual Machine is encrypted. ").append(notSupported).append("not supported for ").append(vcVmMoid).append(" and peer site[").append(siteId).append("]").toString());
         fault.setMessage(fault.getOriginalMessage());
         throw fault;
      } else if (Boolean.TRUE.equals(vmReplicationCapabilities.getIsVmEncrypted()) && (Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) || Boolean.FALSE.equals(vmReplicationCapabilities.getVmCryptSupported()))) {
         boolean both = Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) && Boolean.FALSE.equals(vmReplicationCapabilities.getVmCryptSupported());
         String notSupported = new StringBuilder().append(Boolean.FALSE.equals(vmReplicationCapabilities.getLwdEncryptionSupported()) ? "LWDS " : "").append(both ? "and " : "").append(Boolean.FALSE.equals(vmReplicationCapabilities.getVmCryptSupported()) ? "VMcrypt " : "").append(both ? "are " : "is ").toString();
         HmsRuntimeFault fault = new HmsRuntimeFault(new StringBuilder().append("The vSphere Replication configuration of the Virtual Machine has an issue: Virtual Machine is encrypted. ").append(notSupported).append("not supported for ").append(vcVmMoid).append(" and peer site[").append(siteId).append("]").toString());
         fault.setMessage(fault.getOriginalMessage());
         throw fault;
      } else {
         VirtualMachine.VcReplicationVmSpec vmSpec = configSpec.getVms()[0];
         // Asks DatastoreRecommender for the datastore clusters the spec targets, passing no
         // previous VM entity. When there are none, no further check or change is made.
         Set<ManagedObjectReference> dsClusters = DatastoreRecommender.getNewDsClusters((VirtualMachineEntity)null, vmSpec);
         if (!dsClusters.isEmpty()) {
            if (!Boolean.TRUE.equals(vmReplicationCapabilities.getDsClusterTargetSupported())) {
               throw getInvalidSpecFault("Spec.vms", "Using Datastore Cluster as target");
            } else {
               // Datastore cluster targets are the one case where validation changes the spec:
               // missing disk capacities are filled in here.
               this.setDiskCapacities(vmSpec);
            }
         }
      }
   }

   private static InvalidSpecFault getInvalidSpecFault(String configProperty, String propertyDescription) {
      // The RPO property gets the RPO-specific fault subclass. All other properties get a plain
      // InvalidSpecFault. Both end in "is not supported."
      InvalidSpecFault fault = "Spec.settings.rpo".equals(configProperty) ? new InvalidSpecInvalidRpoValueFault() : new InvalidSpecFault();
      fault.setInvalidProperty(configProperty);
      fault.setOriginalMessage(new StringBuilder().append(propertyDescription).append(" is not supported.").toString());
      fault.setMessage(fault.getOriginalMessage());
      return fault;
   }

   private ReplicationCapabilities getVmReplicationCapabilities(UUID siteUuid, String vmMoid) throws HmsException {
      VmReplicationCapabilitiesOrFault vmReplicationCapabilities;
      try {
         // An unregistered remote site becomes an HmsException. The result comes back as either a
         // value or a fault, and a fault is logged and rethrown as HmsException.
         RemoteSiteInt remoteSite = this.siteManager.getRemoteSite(siteUuid);
         vmReplicationCapabilities = remoteSite.getVmReplicationCapabilities(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoid));
      } catch (HmsServerNotRegistered hmsServerNotRegistered) {
         throw new HmsException(hmsServerNotRegistered.getLocalizedMessage(), hmsServerNotRegistered);
      }

      Exception exception = vmReplicationCapabilities.getFault();
      if (exception != null) {
         log.error(new StringBuilder().append("Error retrieving replication capabilities for VM: ").append(vmMoid).toString(), exception);
         throw new HmsException(exception.getLocalizedMessage(), exception);
      } else {
         return vmReplicationCapabilities.getValue();
      }
   }

   /**
    * Fills in capacity only where the spec left it null, using the VC's KB capacity for the same
    * device key. A key unknown to VC gives null, so that disk's capacity stays unset.
    */
   private void setDiskCapacities(VirtualMachine.VcReplicationVmSpec vmSpec) throws HmsException {
      Map<Integer, Long> diskCapacities = getDiskCapacities(this.serverRegistry, vmSpec);
      Disk[] disks = vmSpec.getDisks();
      int diskCount = disks.length;

      for(int i = 0; i < diskCount; ++i) {
         Disk disk = disks[i];
         if (disk.getCapacityInKb() == null) {
            disk.setCapacityInKb(diskCapacities.get(disk.getDeviceKey()));
         }
      }

   }

   /**
    * Reads the VM's current disks through the local VC admin view and maps each device key to its
    * capacity in KB.
    */
   private static Map<Integer, Long> getDiskCapacities(ServerRegistryHms serverRegistry, VirtualMachine.VcReplicationVmSpec spec) throws HmsException {
      Map<Integer, Long> diskCapacities = new HashMap<>();
      com.vmware.vim.binding.vim.VirtualMachine vcVm = (com.vmware.vim.binding.vim.VirtualMachine)serverRegistry.getLocalVcAdminView().createStub(com.vmware.vim.binding.vim.VirtualMachine.class, spec.getVm());
      VirtualDisk[] virtualDisks = ConfigHelper.DiskUtils.getVirtualDisks(vcVm.getConfig());
      int diskCount = virtualDisks.length;

      for(int i = 0; i < diskCount; ++i) {
         VirtualDisk disk = virtualDisks[i];
         diskCapacities.put(disk.getKey(), disk.getCapacityInKB());
      }

      return diskCapacities;
   }

   /**
    * Returns null, not an empty set, when no datastore is tagged disabled. Otherwise it returns
    * the disabled datastores that the VM uses.
    */
   public Set<String> getDisabledVmDatastoresMoIds(VirtualMachine.VcReplicationVmSpec vmSpec) {
      Set<String> disabledDatstoreIds = DatastoreHelper.getDisabledDatastoresByTag(this.tagGateway, this.configService);
      if (disabledDatstoreIds.size() == 0) {
         return null;
      } else {
         ManagedObjectReference vmRef = vmSpec.getVm();

         Map<DiskIdent, ConfigHelper.DiskUtils.VirtualDiskInfo> disksInfo;
         try {
            disksInfo = ConfigHelper.DiskUtils.getVimDisksInfo(vmRef, vmRef.getValue(), this.serverRegistry.getLocalVcAdminView(), log);
         } catch (Exception e) {
            throw FaultFactory.convertToRuntimeFault(e);
         }

         int[] specExclDisks = ConfigHelper.DiskUtils.extractExcludedDisks(vmSpec);
         // Excluded disks do not count toward the VM's datastores. A spec with no excluded disks
         // uses an empty set.
         Set<Integer> exclDiskKeys = specExclDisks != null ? IntStream.of(specExclDisks).boxed().collect(Collectors.toSet()) : Collections.emptySet();
         Set<String> vmDatastoreMoIds = disksInfo.values().stream().filter((vdi) -> {
            return vdi.getDatastore() != null && !exclDiskKeys.contains(vdi.getKey());
         }).map((vdi) -> {
            return vdi.getDatastore().getValue();
         }).collect(Collectors.toSet());
         DatastorePath vmPath = this.serverRegistry.getAdminVcGateway().getVirtualMachineConfigFilePath(this.serverRegistry.getAdminVcGateway().getVirtualMachine(vmRef));
         // The datastore of the VM's config file is always added. retainAll then keeps only the
         // disabled ones, so an empty result means none of the VM's datastores is disabled.
         vmDatastoreMoIds.add(vmPath.getDatastore().getValue());
         vmDatastoreMoIds.retainAll(disabledDatstoreIds);
         return vmDatastoreMoIds;
      }
   }
}
