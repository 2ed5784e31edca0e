/*
 * Wraps a vCenter server view and uses it to create typed stubs for VMs, hosts, datastores and
 * managers, and to run common operations on them. On the replication path,
 * queryReplicationCapabilities merges HbrManager results with per-VM encryption, data-sets and
 * scale-out facts. The net-encryption methods rewrite either the VM extraConfig (on old hosts) or
 * the ReplicationConfigSpec, and point the spec at the local agent port before
 * applyHbrFilterConfiguration hands it to HbrManager. Scale-out support per host comes from the
 * installed agent package version and is cached as shared futures for 30 minutes. The OVF,
 * authorization and encryption helpers are created on first use and then reused.
 */
package com.vmware.hms.gateway.vc.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.VersionsUtils;
import com.vmware.hms.gateway.vc.VcAuthorizationService;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.gateway.vc.VcOvfUtils;
import com.vmware.hms.gateway.vc.VcPre2015Bridge;
import com.vmware.hms.replication.capabilities.HbrManagerCapabilitiesAdapter;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.util.PathHelper;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.host.SoftwarePackage;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.text.ParseException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that decouples HMS from the underlying implementation of connecting
 * to a VnCenter.
 * Contains simple utility methods for retrieving some data from a VcenterServer
 * that is useful for multiple modules.
 *
 */
public class VcGatewayImpl implements VcGateway {

   private static final Logger LOG = LoggerFactory.getLogger(VcGatewayImpl.class);

   /**
    * Minimum agent version and release for scale-out: a version above this one is enough, and a
    * version equal to it also needs the release to be at least BROKERING_AGENT_MIN_RELEASE.
    */
   ProductVersion BROKERING_AGENT_MIN_VERSION = new ProductVersion("8.0.0");
   ProductVersion BROKERING_AGENT_MIN_RELEASE = new ProductVersion("2.0.0");

   /**
    * The single connection view; every stub and lazily created helper in this class is built from
    * it.
    */
   protected final VcServerView view;

   /**
    * Stays null until getOvfUtils is first called, and is reused after that; the two fields below
    * follow the same pattern.
    */
   private VcOvfUtils vcOvfUtils;
   private VcAuthorizationServiceImpl authorizationService;
   private VcEncryptionUtils encryptionUtils;

   /**
    * Cache of scaleOut support state by host id.
    */
   private final Cache<String, CompletableFuture<Boolean>> hostHbrAgentScaleOutSupportCache = CacheBuilder.newBuilder()
         .expireAfterWrite(Duration.ofMinutes(30)).build();

   /**
    * This port is open on all hosts for hms-replication network encryption above 6.5
    * and below 6.5 mechanism for replication net encryption uses that port if
    * vcgw#chekAndEnable(Disable)ReplicationNetEncryption or
    * vcgw#applyHbrFilterConfiguration is called
    */
   private static final int HBR_AGENT_PORT = 32032;

   /**
    * The prefix for extra config keys that configure net encryption of traffic in/out of a VM.
    */
   private static final String HBR_AGENT_PREFIX_KEY = "hbr_filter.netEncryption";

   /**
    * ExtraConfig key that specifies whether net encryption should be enabled for given VM.
    */
   private static final String HBR_AGENT_FLAG_KEY = HBR_AGENT_PREFIX_KEY;

   /**
    * ExtraConfig key that specifies the LWE destination of the target host
    * for the encrypted connection for given VM.
    */
   private static final String HBR_AGENT_DESTINATION_KEY = HBR_AGENT_PREFIX_KEY + ".destination";

   /**
    * ExtraConfig key that specifies the port of the LWE service on the target host
    * for encrypted connections for given VM.
    */
   private static final String HBR_AGENT_PORT_KEY = HBR_AGENT_PREFIX_KEY + ".port";

   /**
    * ExtraConfig key that specifies the certificate thumbprint used to connect to
    * the target host LWE for the encrypted connection for given VM.
    */
   private static final String HBR_AGENT_THUMBPRINT_KEY = HBR_AGENT_PREFIX_KEY + ".thumbprint";

   /**
    * The number of retries in tryQueryReplicationState, and also the divisor of its tolerate
    * period, so a 5000 ms period gives a 1000 ms sleep between retries.
    */
   private static final int HBRMGR_QUERY_REPL_STATE_ATTEMPTS = 5;

   /**
    * The lowest VM hardware version that can use data sets; "vmx-20" passes and "vmx-19" does not.
    */
   private static final int MIN_VM_HW_VERSION_DATASETS_SUPPORT = 20;
   private static final String VM_HW_VERSION_PREFIX = "vmx-";

   /**
    * Only stores the view; no helper or remote call is made until a method needs it.
    */
   public VcGatewayImpl(VcServerView view) {
      this.view = view;
   }

   /**
    * Scans the VM's attached datastores in order, creating a stub for each and comparing names
    * exactly. Returns the first matching reference, or null when no attached datastore has that
    * name.
    */
   private ManagedObjectReference getVmDatastoreRefByName(VirtualMachine vm, String datastoreName) {
      for (ManagedObjectReference dsMoRef : vm.getDatastore()) {
         Datastore ds = getDatastore(dsMoRef);
         if (ds.getName().equals(datastoreName)) {
            return dsMoRef;
         }
      }
      return null;
   }
   
   /**
    * Returns the split path of the first layout file whose type equals the config enum name, or
    * null when the layout lists no such file. A ParseException from the path split propagates to
    * the caller.
    */
   private PathHelper.PathComponents extractVmxFilePath(VirtualMachine vm) throws ParseException {
      for (FileLayoutEx.FileInfo fileInfo : vm.getLayoutEx().getFile()) {         
         if (FileLayoutEx.FileType.config.name().equals(fileInfo.getType())) {
            return PathHelper.splitDatastorePath(fileInfo.getName());
         }
      }
      return null;
   }

   @Override
   public VcServerView getView() {
      return view;
   }

   @Override
   public VcOvfUtils getOvfUtils() {
      // Lazy creation: the first call builds the helper from the view, and later calls return that
      // same instance.
      if (vcOvfUtils == null) {
         vcOvfUtils = new VcOvfUtils(view);
      }
      return vcOvfUtils;
   }

   @Override
   public VirtualMachine getVirtualMachine(ManagedObjectReference ref) {
      // Only builds a stub around the reference; whether the VM exists shows up only when a
      // property or method is used.
      return view.createStub(VirtualMachine.class, ref);
   }

   public VirtualMachine getVirtualMachine(String vmId) {
      // Wraps the bare managed object id in a VirtualMachine-typed MoRef.
      return getVirtualMachine(new MoRef(VirtualMachine.class, vmId));
   }

   @Override
   public HostSystem getHost(ManagedObjectReference ref) {
      return view.createStub(HostSystem.class, ref);
   }

   /**
    * Resolves the VM's config file in two steps: split its layout path into datastore name, folder
    * and file, then map the datastore name back to a reference among the VM's own datastores.
    * Returns null when the layout has no config file, and throws IllegalStateException when the
    * name matches no attached datastore.
    */
   @Override
   public DatastorePath getVirtualMachineConfigFilePath(VirtualMachine vm) {
      PathHelper.PathComponents vmx = null;
      try {
         vmx = extractVmxFilePath(vm);
         if (vmx == null) {
            return null;
         }
      } catch (ParseException e) {
         // should never happen
         throw new RuntimeException(e);
      }
      ManagedObjectReference datastore = getVmDatastoreRefByName(vm, vmx.getDatastoreName());
      if (datastore == null) {
         throw new IllegalStateException("Unable to find datastore ref by name [" + vmx.getDatastoreName() + "]");
      }
      // The datastore reference replaces the name, so callers get a path that stays valid even if
      // the datastore is renamed later.
      return new DatastorePath(datastore, vmx.getPath(), vmx.getFileName());
   }

   @Override
   public Datastore getDatastore(ManagedObjectReference ref) {
      return view.createStub(Datastore.class, ref);
   }

   @Override
   public void removeAllSnapshots(VirtualMachine vm, boolean consolidate) throws Exception {
      // Starts the task and blocks until it finishes; a task failure comes back as the exception
      // from waitForTask.
      ManagedObjectReference taskRef = vm.removeAllSnapshots(consolidate);
      VcTaskMonitor.waitForTask(view, taskRef,
            "Remove all snapshots for vm " + vm._getRef());
   }

   /**
    * Unregisters the VM, first powering it off and waiting for that task when powerOff is set and
    * the VM is poweredOn. In any other power state the power-off is skipped. Both failures are
    * wrapped in RuntimeException naming the VM id, and unregister is never attempted after a
    * failed power-off.
    */
   @Override
   public void unregisterVm(VirtualMachine vm, boolean powerOff) {
      if (powerOff) {
         Exception error = null;
         try {
            if (VirtualMachine.PowerState.poweredOn == vm.getRuntime().getPowerState()) {
               ManagedObjectReference taskRef = vm.powerOff();
               VcTaskMonitor.waitForTask(view, taskRef,
                     "Power off vm " + vm._getRef());
            }
         } catch (Exception e) {
            // The failure is kept and rethrown after the block, so the message names the power-off
            // step and carries the cause.
            error = e;
         }
         if (error != null) {
            throw new RuntimeException("Failed to power off VM[" + vm._getRef().getValue() + "]", error);
         }
      }

      try {
         // The message is built only when debug is on, and the same text is reused with "OK"
         // appended after a successful unregister.
         String msg = null;
         if (LOG.isDebugEnabled()) {
            msg = "unregister VM[" + vm._getRef().getValue() + "]...";
            LOG.debug(msg);
         }
         vm.unregister();
         if (LOG.isDebugEnabled()) {
            LOG.debug(msg + "OK");
         }
      } catch (Exception e) {
         throw new RuntimeException("Failed to unregister VM[" + vm._getRef().getValue() + "]", e);
      }
   }

   @Override
   public VcAuthorizationService getVcAuthorizationService() {
      // On first use, takes the AuthorizationManager reference from the session's service content;
      // this cast requires the view's connection context to be a VcConnectionContext. The
      // resulting service is kept for later calls.
      if (authorizationService == null) {
         ManagedObjectReference authorizationManagerRef = ((VcConnectionContext) view.getConnectionContext())
               .getSic().getAuthorizationManager();
         AuthorizationManager authorizationManager = view.createStub(AuthorizationManager.class,
               authorizationManagerRef);
         authorizationService = new VcAuthorizationServiceImpl(this, authorizationManager);
      }
      return authorizationService;
   }

   /**
    * Returns one entry per requested VM id. Each entry holds either the fault vCenter reported or
    * capabilities enriched with encryption, data-sets and scale-out support. VMs missing from
    * vCenter's answer get an HmsRuntimeFault entry instead of being left out.
    */
   @Override
   public Map<String, VmReplicationCapabilitiesOrFault> queryReplicationCapabilities(ManagedObjectReference[] vms) {
      HbrManager.VmReplicationCapability[] hbrVmsCapabilities;
      // For pre-2015 vCenter, capabilities are built locally from each VM's config through the
      // bridge, one per input in input order; otherwise a single HbrManager call covers all VMs.
      if (VcPre2015Bridge.isVcPre2015(view)) {
         hbrVmsCapabilities = new HbrManager.VmReplicationCapability[vms.length];
         for (int i = 0; i < vms.length; ++i) {
            VirtualMachine vm = view.createStub(VirtualMachine.class, vms[i]);
            hbrVmsCapabilities[i] = VcPre2015Bridge.safePre2015HbrCapabilities(vms[i], vm.getConfig());
         }
      } else {
         hbrVmsCapabilities = view.getHbrManager().queryReplicationCapabilities(vms);
      }

      int n = vms.length;
      Map<String, VmReplicationCapabilitiesOrFault> vmCapabilitiesByMoId = new HashMap<>(n);
      // The vCenter API check is done once per call and then narrowed per VM by hardware version.
      boolean vcDataSetsSupported = isDataSetsReplicationSupported();
      for (HbrManager.VmReplicationCapability hbrVmCapability : hbrVmsCapabilities) {
         ManagedObjectReference vmMoRef = hbrVmCapability.getVm();
         String vmMoId = vmMoRef.getValue();
         VmReplicationCapabilitiesOrFault capabilitiesOrFault;
         // A faulted entry is stored as is, with no further VM lookups for it.
         if (hbrVmCapability.getFault() != null) {
            capabilitiesOrFault = new VmReplicationCapabilitiesOrFault(hbrVmCapability.getFault(), null);
         } else {
            VirtualMachine vm = getVirtualMachine(vmMoRef);
            ConfigInfo vmConfigInfo = vm.getConfig();
            RuntimeInfo vmRuntime = vm.getRuntime();
            VcEncryptionUtils.VmEncryptionInfo vmEncryptionInfo = getEncryptionUtils().getVmEncryptionInfo(vmRuntime, vmConfigInfo, vmMoRef);

            // Example: a version of "vmx-21" gives indexOf 0, plus a prefix length of 4, so "21"
            // is parsed and 21 >= 20 keeps support on. When the config is null, the vCenter-level
            // answer is kept and only a warning is logged.
            boolean dataSetsSupported = vcDataSetsSupported;
            if (dataSetsSupported) {
               if (vmConfigInfo != null) {
                  String vmHwVersion = vmConfigInfo.getVersion();
                  dataSetsSupported = Integer.parseInt(vmHwVersion.substring(vmHwVersion.indexOf(VM_HW_VERSION_PREFIX) +
                        VM_HW_VERSION_PREFIX.length())) >= MIN_VM_HW_VERSION_DATASETS_SUPPORT;
               } else {
                  LOG.warn("Failed to get configInfo for vm '{}'", vmMoRef.getValue());
               }
            }

            ManagedObjectReference vcVmHostRef = getVirtualMachineHostRef(vmRuntime);
            // The && means the host package query (a cached future, with no refresh) runs only
            // when the agent service is reported running; otherwise scale-out is simply false.
            boolean vmScaleOutModeSupported = vmEncryptionInfo.isHbrAgentServiceRunning &&
                  getHbrAgentScaleOutSupport(vcVmHostRef, false);
            ScaleOutModeCapability scaleOutMode = new ScaleOutModeCapability(vmScaleOutModeSupported);
            capabilitiesOrFault = new VmReplicationCapabilitiesOrFault(
                  null,
                  HbrManagerCapabilitiesAdapter.adaptHbrVmCapability(
                        hbrVmCapability,
                        vmEncryptionInfo.isLwdEncryptionSupported,
                        vmEncryptionInfo.isVmCryptSupported,
                        vmEncryptionInfo.isEncrypted,
                        vmEncryptionInfo.replicationNotSupportedReasons,
                        vmEncryptionInfo.isNativeKeyProviderSupported,
                        vmEncryptionInfo.keyProviderType,
                        vmEncryptionInfo.isIntegrityProtectionSupported,
                        dataSetsSupported,
                        scaleOutMode));
         }

         // Entries are keyed by managed object id, so a later entry for the same id overwrites an
         // earlier one.
         vmCapabilitiesByMoId.put(vmMoId, capabilitiesOrFault);
      }
      // Backfills every requested id that vCenter did not return, so the map's keys always include
      // all inputs.
      for (int i = 0; i < n; ++i) {
         VmReplicationCapabilitiesOrFault capabilitiesOrFault = vmCapabilitiesByMoId.get(vms[i].getValue());
         if (capabilitiesOrFault == null) {
            vmCapabilitiesByMoId.put(
                  vms[i].getValue(),
                  new VmReplicationCapabilitiesOrFault(new HmsRuntimeFault("Could not find VM "
                        + vms[i].getValue() + " in result from vCenter"), null));
         }
      }
      return vmCapabilitiesByMoId;
   }

   @Override
   public VcEncryptionUtils getEncryptionUtils() {
      // Lazy creation, as with the other helpers; the instance is also used by
      // queryReplicationCapabilities.
      if (encryptionUtils == null) {
         encryptionUtils = new VcEncryptionUtils(view);
      }
      return encryptionUtils;
   }

   /**
    * Enables replication net encryption for the VM: through the VM extraConfig if it
    * runs on a 6.5 or older host, otherwise through the <i>replSpec</i> properties.
    * Afterwards the spec is pointed to the local HBR agent port (<i>HBR_AGENT_PORT</i>).
    */
   @Override
   public boolean checkAndEnableReplicationNetEncryption(
         String destination,
         int port,
         String thumbprint,
         ReplicationConfigSpec replSpec,
         String vmMoid) {
      boolean haveEncryptionParamsChanged = false;

      // The target host is taken from the VM runtime, because the encryption mechanism depends on
      // that host's version.
      VirtualMachine vm = getVirtualMachine(new MoRef(VirtualMachine.class, vmMoid));
      HostSystem host = getHost(vm.getRuntime().getHost());
      if (hostIsVersion65OrOlder(host)) {
         haveEncryptionParamsChanged = checkAndEnableReplicationEncryptionViaExtraConfig(
                  destination, port, thumbprint, replSpec, vm);
      } else {
         haveEncryptionParamsChanged = checkAndEnableReplicationEncryption(
               destination, port, thumbprint, replSpec);
      }
      // After either branch, the spec always points to the loopback address and the agent port so
      // traffic goes through the local agent. The returned flag reports only the encryption
      // parameters, not this overwrite.
      replSpec.setDestination("127.0.0.1");
      replSpec.setPort(HBR_AGENT_PORT);
      return haveEncryptionParamsChanged;
   }

   /**
    * Undoes the enable step. On old hosts it blanks the four extraConfig keys by reconfiguring the
    * VM whenever any extraConfig exists, and reports a change even if the keys were absent. On
    * newer hosts it only clears the spec flag if it was set. In both cases it then restores the
    * caller's original destination and port.
    */
   @Override
   public boolean checkAndDisableReplicationNetEncryption(
         String destination,
         int port,
         ReplicationConfigSpec replSpec,
         String vmMoid) {
      boolean haveEncryptionParamsChanged = false;

      VirtualMachine vm = getVirtualMachine(new MoRef(VirtualMachine.class, vmMoid));
      if (hostIsVersion65OrOlder(getHost(vm.getRuntime().getHost()))) {
         OptionValue[] vmExtraConfig = vm.getConfig().getExtraConfig();
         if (vmExtraConfig != null) {
            haveEncryptionParamsChanged = true;
            OptionValue[] extraConfig = new OptionValue[] {
                  new OptionValue(HBR_AGENT_FLAG_KEY, ""),
                  new OptionValue(HBR_AGENT_DESTINATION_KEY, ""),
                  new OptionValue(HBR_AGENT_PORT_KEY, ""),
                  new OptionValue(HBR_AGENT_THUMBPRINT_KEY, "")
            };
            ConfigSpec spec = new ConfigSpec();
            spec.setExtraConfig(extraConfig);

            // Blocks until the reconfigure task finishes; a failure surfaces as a runtime fault
            // from reconfigureVm.
            reconfigureVm(vm, spec);
         }
      } else {
         if (Boolean.TRUE.equals(replSpec.getNetEncryptionEnabled())) {
            replSpec.setNetEncryptionEnabled(false);
            haveEncryptionParamsChanged = true;
         }
      }
      //set the original destination and port on the spec
      if (!destination.equals(replSpec.getDestination())) {
         replSpec.setDestination(destination);
         haveEncryptionParamsChanged = true;
      }
      if (port != replSpec.getPort()) {
         replSpec.setPort(port);
         haveEncryptionParamsChanged = true;
      }
      return haveEncryptionParamsChanged;
   }
   @Override
   public ManagedObjectReference applyHbrFilterConfiguration(ManagedObjectReference vmRef,
                                                             ReplicationConfigSpec replicationSpec,
                                                             boolean reconfiguration,
                                                             boolean scaleOut) throws Exception {
      // Scale-out also routes through the agent port, even when encryption is off.
      if (Boolean.TRUE.equals(replicationSpec.getNetEncryptionEnabled()) || scaleOut) {
         replicationSpec.setPort(HBR_AGENT_PORT);
      }
      VirtualMachine vm = getVirtualMachine(vmRef);
      HostSystem host = getHost(vm.getRuntime().getHost());

      String msg = (reconfiguration ? "Re" : "")
            + "EnableReplication for " + vmRef.getValue();
      // Old hosts cannot read encryption settings from the spec, so the spec's encryption fields
      // are copied into the VM extraConfig first; that call's change flag is not used here.
      if (hostIsVersion65OrOlder(host)) {
         LOG.debug(msg + " via extra config: encrypted destination: {}; encryption port: {}; thumbprint: {}",
               replicationSpec.getEncryptionDestination(),
               replicationSpec.getEncryptionPort(),
               replicationSpec.getRemoteCertificateThumbprint());
         checkAndEnableReplicationEncryptionViaExtraConfig(
               replicationSpec.getEncryptionDestination(),
               replicationSpec.getEncryptionPort(),
               replicationSpec.getRemoteCertificateThumbprint(),
               replicationSpec,
               vm);
      }

      LOG.debug(msg + " with hbr filter spec: {}", replicationSpec);
      HbrManager hbrManager = view.getHbrManager();
      // Returns the task reference without waiting, so the caller must monitor the task to learn
      // the outcome.
      ManagedObjectReference taskRef = reconfiguration
            ? hbrManager.reconfigureReplication(vmRef, replicationSpec)
            : hbrManager.enableReplication(vmRef, replicationSpec);
      return taskRef;
   }

   /**
    * @return If the given extraconfig destination/port/thumbprint differs from
    *    those contained in the vm configInfo.extraConfig, reconfigures the vm
    *    to use the new values
    */
   private boolean checkAndEnableReplicationEncryptionViaExtraConfig(
         String destination,
         int port,
         String thumbprint,
         ReplicationConfigSpec replSpec,
         VirtualMachine vm) {
      // The thumbprint is stored and compared in base64 form, so hex input from callers is
      // converted before any check or write.
      String base64Thumb = SslUtil.hex2base64Safe(thumbprint);
      // A VM with no extraConfig at all is always reconfigured.
      boolean vmNeedsReconfig = true;
      OptionValue[] vmExtraConfig = vm.getConfig().getExtraConfig();
      if (vmExtraConfig != null) {
         vmNeedsReconfig = false;
         boolean hasEncryptionFlag = false;
         // Each relevant key sets the flag from its own comparison, and the loop stops at the
         // first mismatch. The flag is therefore false only when every encryption key present
         // matches.
         for (OptionValue op : vmExtraConfig) {
            String opValue = (String) op.getValue();
            switch (op.getKey()) {
               case HBR_AGENT_FLAG_KEY:
                  hasEncryptionFlag = true;
                  break;
               case HBR_AGENT_THUMBPRINT_KEY:
                  vmNeedsReconfig = !base64Thumb.equals(opValue);
                  break;
               case HBR_AGENT_DESTINATION_KEY:
                  vmNeedsReconfig = !destination.equals(opValue);
                  break;
               case HBR_AGENT_PORT_KEY:
                  // The stored port is parsed as an int, so a non-numeric stored value throws
                  // NumberFormatException here.
                  vmNeedsReconfig = port != Integer.parseInt(opValue);
                  break;
               default:
                  // other extraConfig entries are not relevant here
                  break;
            }
            if (vmNeedsReconfig) {
               break;
            }
         }
         // Only the presence of the flag key is checked, not its value; when the key is missing, a
         // reconfigure is forced even if the other keys match.
         vmNeedsReconfig |= !hasEncryptionFlag;
      }

      if (vmNeedsReconfig) {
         // All four keys are written together, so the VM never ends up with only some of them
         // updated.
         OptionValue[] extraConfig = new OptionValue[] {
               new OptionValue(HBR_AGENT_FLAG_KEY, "TRUE"),
               new OptionValue(HBR_AGENT_DESTINATION_KEY, destination),
               new OptionValue(HBR_AGENT_PORT_KEY, port),
               new OptionValue(HBR_AGENT_THUMBPRINT_KEY, base64Thumb)
         };
         ConfigSpec spec = new ConfigSpec();
         spec.setExtraConfig(extraConfig);

         reconfigureVm(vm, spec);
      }
      // True exactly when the VM was reconfigured.
      return vmNeedsReconfig;
   }

   /**
    * For newer hosts, copies the destination, port, base64 thumbprint and enabled flag into the
    * spec, without touching the VM. It returns true if any field differed.
    */
   private boolean checkAndEnableReplicationEncryption(
         String destination,
         int port,
         String thumbprint,
         ReplicationConfigSpec replSpec) {
      boolean isSpecUpdated = false;
      if (!destination.equals(replSpec.getEncryptionDestination())) {
         replSpec.setEncryptionDestination(destination);
         isSpecUpdated = true;
      }
      // A null port counts as a change; otherwise the Integer is unboxed and compared by value.
      if (replSpec.getEncryptionPort() == null || replSpec.getEncryptionPort() != port) {
         replSpec.setEncryptionPort(port);
         isSpecUpdated = true;
      }
      String base64Thumb = SslUtil.hex2base64Safe(thumbprint);
      if (!base64Thumb.equals(replSpec.getRemoteCertificateThumbprint())) {
         replSpec.setRemoteCertificateThumbprint(base64Thumb);
         isSpecUpdated = true;
      }
      // Null and false are both treated as not enabled.
      if (replSpec.getNetEncryptionEnabled() == null || !replSpec.getNetEncryptionEnabled()) {
         replSpec.setNetEncryptionEnabled(true);
         isSpecUpdated = true;
      }

      return isSpecUpdated;
   }

   private boolean hostIsVersion65OrOlder(HostSystem host) {
      // Reads the host's product version string and leaves the comparison to the shared static
      // helper in VcGateway.
      String hostVersion = host.getConfig().getProduct().getVersion();
      return VcGateway.hostIsVersion65OrOlder(hostVersion);
   }

   /**
    * Works in two phases: a MethodFault from starting the reconfigure and any failure while
    * waiting are each logged and converted to a runtime fault. The call blocks until the task
    * ends.
    */
   private void reconfigureVm(VirtualMachine vm, ConfigSpec spec) {
      ManagedObjectReference reconfigureTask = null;
      try {
         reconfigureTask = vm.reconfigure(spec);
      } catch (MethodFault mf) {
         LOG.warn("An unexpected error occurred while reconfiguring VM '{}",
               vm._getRef(), mf);
         throw FaultFactory.convertToRuntimeFault(mf);
      }
      try {
         VcTaskMonitor.waitForTask(view, reconfigureTask,
               "Reconfigure vm " + vm._getRef());
      } catch (Exception e) {
         LOG.warn("Unable to reconfigure vm {}:", vm._getRef(), e);
         throw FaultFactory.convertToRuntimeFault(e);
      }
   }

   /**
    * The replication net encryption information is taken from the <i>ReplicationConfigSpec</i>,
    * or from the VM extraConfig when the spec does not contain it.
    */
   @Override
   public ReplicationConfigSpec getVmReplicationConfigSpec(ManagedObjectReference vmRef) throws Exception {
      HbrManager hbrManager = view.getHbrManager();
      ReplicationConfigSpec result = null;
      try {
         result = hbrManager.retrieveReplicationConfig(vmRef);
         // A null flag means the spec carries no encryption data. The default false is set first,
         // then overridden by whichever extraConfig keys exist. Boolean.valueOf turns "TRUE" into
         // true and the blanked "" into false.
         if (result.getNetEncryptionEnabled() == null) {
            // the retrieved config spec has no information
            // about net encryption so we will use extraConfig as a fallback
            result.setNetEncryptionEnabled(false);
            VirtualMachine vm = getVirtualMachine(vmRef);
            for (OptionValue op : vm.getConfig().getExtraConfig()) {
               String opValue = (String) op.getValue();
               switch (op.getKey()) {
                  case HBR_AGENT_FLAG_KEY:
                     result.setNetEncryptionEnabled(Boolean.valueOf(opValue));
                     break;
                  case HBR_AGENT_THUMBPRINT_KEY:
                     result.setRemoteCertificateThumbprint(opValue);
                     break;
                  case HBR_AGENT_DESTINATION_KEY:
                     result.setEncryptionDestination(opValue);
                     break;
                  case HBR_AGENT_PORT_KEY:
                     // The stored port must be numeric, or NumberFormatException leaves this try
                     // and reaches the generic Exception handler below.
                     result.setEncryptionPort(Integer.parseInt(opValue));
                     break;
                  default:
                     break;
               }
            }
         }
      } catch (ReplicationVmConfigFault e) {
         String reason = e.getReason();
         LOG.debug("Failed to retrieve ReplicationConfigSpec for vm {}, reason: {}", vmRef, reason);
         // replicationNotEnabled means the VM simply is not replicated, so null is returned; any
         // other reason is rethrown.
         if (ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.name()
               .equals(reason)) {
            result = null;
         } else {
            throw e;
         }
      } catch (ReplicationConfigFault|ManagedObjectNotFound cause) {
         LOG.debug("Failed to retrieve ReplicationConfigSpec for vm {}, error: ", vmRef, cause);
         result = null;
      } catch (Exception e) {
         String moId = vmRef.getValue();
         // NotSupported (a template, or a host without replication) is only logged and leaves the
         // result null; every other exception is passed to Exceptions.logAsErrorAndThrow.
         if (e instanceof NotSupported) {
            LOG.info("Cannot determine if vm " + moId + " has replication info. " + e.getMessage() +
                    " This VM is on a host which does not support replication or the VM is a template. " +
                    "Skipping this virtual machine.");
         } else {
            Exceptions.logAsErrorAndThrow(LOG, "Cannot determine if vm " + moId + " has replication info.", e);
         }
      }
      return result;
   }

   /**
    * Call this method to be sure the queryReplicationState works for the VM
    *
    * @param toleratePeriod in millis
    */
   @Override
   public HbrManager.ReplicationVmInfo tryQueryReplicationState(
         ManagedObjectReference vmRef,
         int toleratePeriod) throws Exception {
      HbrManager.ReplicationVmInfo replicationVmInfo = null;
      int attempt = 0;

      // Integer division: a period of 3000 ms gives a 600 ms sleep, and any period under 5 gives
      // no sleep at all.
      int sleepInterval = toleratePeriod / HBRMGR_QUERY_REPL_STATE_ATTEMPTS;
      while (replicationVmInfo == null) {
         try {
            replicationVmInfo = view.getHbrManager().queryReplicationState(vmRef);
         } catch (ManagedObjectNotFound monf) {
            if (attempt == 0) {
               // access the VM through a regular API call before retrying
               try {
                  getVirtualMachine(vmRef).getRuntime();
               } catch (ManagedObjectNotFound ignored) {
                  // handled by the retry below
               }
            }
            // Allows up to 5 retries, so 6 calls in total and about toleratePeriod of sleeping
            // before ManagedObjectNotFound is rethrown. Any other exception propagates
            // immediately.
            if (attempt < HBRMGR_QUERY_REPL_STATE_ATTEMPTS) {
               ++attempt;
               LOG.debug("Retry queryReplicationState for vm " + vmRef);
               Thread.sleep(sleepInterval);
               continue;
            }

            throw monf;

         }
      }
      return replicationVmInfo;
   }

   @Override
   public boolean isVlcmManagedHost(ManagedObjectReference hostRef) {
      // The answer comes from the host's parent compute resource, not from the host itself.
      ManagedObjectReference parentRef = getHost(hostRef).getParent();
      ComputeResource parent = view.createStub(ComputeResource.class, parentRef);
      return parent.isLifecycleManaged();
   }

   /**
    * Check if replication data sets support is available.
    */
   @Override
   public boolean isDataSetsReplicationSupported() {
      // Compares the minimum data-sets vmodl version with the API version that vCenter reports for
      // this session, and logs a warning when they are incompatible.
      VmodlVersion minDatasetsVmodlVersion = VmodlVersionMap.Factory.getVmodlVersionMap()
               .getVersion(VmodlVersions.getMinDataSetsReplicationVersion());
      String currentVcApiVersionId = ((VcConnectionContext)view.getConnectionContext()).getSic().getAbout().getApiVersion();
      boolean areVersionsCompatible = VersionsUtils.isVersionCompatible(minDatasetsVmodlVersion, currentVcApiVersionId);
      if (!areVersionsCompatible) {
         LOG.warn("Local VC version (" + currentVcApiVersionId + ") is not compatible with minimal " +
                  "DataSetsReplication vmodl version (" + minDatasetsVmodlVersion + ").");
      }
      return areVersionsCompatible;
   }

   /**
    * Parses a "version-release" string. A string that does not split on "-" into exactly two parts
    * throws IllegalArgumentException. A version comparing above the minimum passes, a lower one
    * fails, and an equal one needs the release to compare at least equal to the minimum release.
    * For example, "8.0.0-2.0.0" passes because both parts equal their minimums.
    */
   private boolean getHbrAgentScaleOutSupport(String versionString) {
      // vmware-hbr-agent VIB version is of format <version-release>
      String[] splited = versionString.split("-");
      if( splited.length != 2) {
         throw new IllegalArgumentException("Unsupported VIB version format");
      }
      ProductVersion version = new ProductVersion(splited[0]);
      ProductVersion release = new ProductVersion(splited[1]);
      if(version.compareTo(BROKERING_AGENT_MIN_VERSION) <= 0) {
         if(version.compareTo(BROKERING_AGENT_MIN_VERSION) == 0
            && release.compareTo(BROKERING_AGENT_MIN_RELEASE) >= 0) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Asynchronous: the VLSI call completes the returned future. A failure while creating the stubs
    * completes it exceptionally instead of throwing to the caller.
    */
   public CompletableFuture<SoftwarePackage[]> getHostSoftwarePackages(
         ManagedObjectReference hostRef) {
      VlsiCompletableFuture<SoftwarePackage[]> result = new VlsiCompletableFuture<>();
      try {
         HostSystem host = view.createStub(HostSystem.class, hostRef);
         ImageConfigManager imageConfigManager = view.createStub(ImageConfigManager.class,
                  host.getConfigManager().getImageConfigManager());
         imageConfigManager.fetchSoftwarePackages(result);
      } catch (Throwable t) {
         result.completeExceptionally(t);
      }
      return result;
   }

   @Override
   public boolean getHbrAgentScaleOutSupport(
         ManagedObjectReference hostRef, boolean refresh) {
      try {
         // Blocks on the shared future; any failure, including interruption or an
         // ExecutionException, is wrapped in RuntimeException.
         return getHbrAgentScaleOutSupportInternal(hostRef, refresh).get();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private CompletableFuture<Boolean> getHbrAgentScaleOutSupportInternal(
         ManagedObjectReference hostRef, boolean refresh) {

      String hostId = hostRef.getValue();

      CompletableFuture<Boolean> future = new CompletableFuture<>();
      // With refresh, a new future replaces any cached one unconditionally, so later callers wait
      // for the fresh fetch.
      if (refresh) {
         hostHbrAgentScaleOutSupportCache.put(hostId, future);
      } else {
         // Without refresh, computeIfAbsent atomically either installs this future or returns an
         // existing one. Only the caller whose future was installed starts the fetch, so
         // concurrent callers share one query per host.
         CompletableFuture<Boolean> curr = hostHbrAgentScaleOutSupportCache.asMap()
               .computeIfAbsent(hostId, key -> future);
         if (curr != future) {
            return curr;
         }
      }

      String log = "fetch host " + hostId + " software packages(refresh:" + refresh + ")...";
      LOG.debug(log);
      getHostSoftwarePackages(hostRef)
            .whenComplete((packages, err) -> {
               if (err != null) {
                  LOG.error(log + "FAILURE", err);
                  future.completeExceptionally(err);
                  // The two-argument remove evicts the entry only if it is still this failed
                  // future, so a newer refresh entry is kept. The next call then retries the
                  // fetch.
                  hostHbrAgentScaleOutSupportCache.asMap().remove(hostId, future);
                  return;
               }
               LOG.debug(log + "OK");

               // A host without the agent package is reported as not supporting scale-out, and
               // that false answer is cached like any other.
               boolean result = false;
               try {
                  for (SoftwarePackage pkg : packages) {
                     if ("vmware-hbr-agent".equals(pkg.getName())) {
                         final String ver = pkg.getVersion();
                         result = getHbrAgentScaleOutSupport(ver);
                         break;
                     }
                  }
               } catch (RuntimeException e) {
                  LOG.error(log + "FAILURE", e);
                  future.completeExceptionally(e);
                  hostHbrAgentScaleOutSupportCache.asMap().remove(hostId, future);
                  return;
               }
               future.complete(result);
            });
      return future;
   }

   @Override
   public ManagedObjectReference getVirtualMachineHostRef(ManagedObjectReference vmRef) {
      // Reads the VM runtime and takes its host, through the overload below.
      VirtualMachine vm = getVirtualMachine(vmRef);
      return getVirtualMachineHostRef(vm.getRuntime());
   }

   public ManagedObjectReference getVirtualMachineHostRef(RuntimeInfo vmRuntime) {
      return vmRuntime.getHost();
   }

   @Override
   public CompletableFuture<Void> ensureServiceRunning(String hostId, String serviceName) {
      // Sets the startup policy to on before starting the service. A policy failure is thrown
      // inside the composed stage, so the returned future completes exceptionally and start is
      // never called.
      return ensureServiceState(hostId, (serviceSystem) -> {
         LOG.debug("Starting service '{}' on host '{}'.", serviceName, hostId);
         VlsiCompletableFuture<Void> startServiceFuture = new VlsiCompletableFuture<>();
         try {
           serviceSystem.updatePolicy(serviceName, Service.Policy.on.name());
         } catch (HostConfigFault | NotFound e) {
           throw new RuntimeException(e);
         }
         serviceSystem.start(serviceName, startServiceFuture);
         return startServiceFuture;
      });
   }

   @Override
   public CompletableFuture<Void> ensureServiceStopped(String hostId, String serviceName) {
      // Stop is issued first, then the policy is set to off. A policy failure is only logged, so
      // the returned future reflects the stop result alone.
      return ensureServiceState(hostId, (serviceSystem) -> {
         VlsiCompletableFuture<Void> stopServiceFuture = new VlsiCompletableFuture<>();
         LOG.debug("Stopping service '{}' on host '{}'.", serviceName, hostId);
         serviceSystem.stop(serviceName, stopServiceFuture);
         try {
           serviceSystem.updatePolicy(serviceName, Service.Policy.off.name());
         } catch (Throwable t) {
           LOG.error("FAILED to updatePolicy of {} to {}", serviceName,
                     Service.Policy.off.name(), t);
         }
         return stopServiceFuture;
      });
   }

   /**
    * Fetches the host's config manager asynchronously, then builds a ServiceSystem stub and chains
    * the action. The returned future completes when the action's future does.
    */
   private CompletableFuture<Void> ensureServiceState(String hostId,
      Function<ServiceSystem, CompletableFuture<Void>> action) {
         VlsiCompletableFuture<ConfigManager> configManagerFuture = new VlsiCompletableFuture<>();
         HostSystem host = getHost(new MoRef(HostSystem.class, hostId));
         host.getConfigManager(configManagerFuture);

         return configManagerFuture.thenCompose(configManager -> {
            ServiceSystem serviceSystem = getView().createStub(ServiceSystem.class,
               configManager.getServiceSystem());
            return action.apply(serviceSystem);
         });
   }

  @Override
  public boolean checkSrmSubscriptionLicensePresent() {
     // Queries all license assignments through the fixed manager id, with a null entity. It
     // returns true only when some assignment has the expected ProductName property and the
     // srm.VMwareCloud edition key.
     LicenseAssignmentManager lam = view.createStub(LicenseAssignmentManager.class,
        new MoRef(LicenseAssignmentManager.class,
           "LicenseAssignmentManager"));
     LicenseAssignmentManager.LicenseAssignment[] licenses = lam.queryAssignedLicenses(null);

     // No assignments at all means no subscription license.
     if (licenses == null || licenses.length == 0) {
        return false;
     }

     for (LicenseAssignmentManager.LicenseAssignment license : licenses) {
        LicenseManager.LicenseInfo assignedLicense = license.getAssignedLicense();
        if (licenseAssignmentHasProperty(license,
              "ProductName", "VMware vCenter Site Recovery Manager")
              && "srm.VMwareCloud".equals(assignedLicense.getEditionKey())) {
           return true;
        }
     }

     return false;
  }

  /**
   * The first property with a matching key decides the result, and later properties with the same
   * key are ignored. Missing properties or a missing key give false.
   */
  private boolean licenseAssignmentHasProperty(
        LicenseAssignmentManager.LicenseAssignment license, String key, String val) {
     KeyAnyValue[] properties = license.getProperties();
     if (properties != null) {
        for (KeyAnyValue prop : properties) {
           if (key.equals(prop.getKey())) {
              if (val.equals(prop.getValue())) {
                 return true;
              }
              return false;
           }
        }
     }

     return false;
  }
}
