/*
 * Declares the VC operations the project relies on. These cover stub access through the server
 * view; VM, host and datastore lookups; snapshot removal and unregistration; replication
 * capabilities, filter configuration and network encryption; and service control on hosts.
 * Implementations supply the abstract methods. The static helpers hold pure logic over data the
 * caller already fetched, such as matching a host version string by prefix and finding a host
 * service by key. getService feeds both isServiceRunning overloads, and none of the helpers keeps
 * state.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Abstracts the methods of VC required by the project.
 */
public interface VcGateway {

   /**
    * Interface fields are implicitly public, static and final, so every implementation and caller
    * sees this single value.
    */
   String HBR_AGENT_DESTINATION = "127.0.0.1";

   /**
    * Returns vc server view allowing to get stubs from vc.
    *
    * @return Vc server view.
    */
   VcServerView getView();

   /**
    * Provides access to OVF-related operations.
    *
    * @return VC OVF util.
    */
   VcOvfUtils getOvfUtils();

   /**
    * Returns virtual machine with a specific moRef.
    *
    * @param vmRef virtual machine's moRef.
    *
    * @return Virtual machine.
    */
   VirtualMachine getVirtualMachine(ManagedObjectReference vmRef);

   /**
    * Returns the host with a specific moRef.
    *
    * @param hostRef host's moRef.
    *
    * @return Host object.
    */
   HostSystem getHost(ManagedObjectReference hostRef);


   /**
    * Returns the datastore with a specific moRef.
    *
    * @param dsRef datastore's moRef.
    *
    * @return Datastore object.
    */
   Datastore getDatastore(ManagedObjectReference dsRef);

   /**
    * Gets the virtual machine' config file path.
    *
    * @param virtualMachine Virtual machine.
    *
    * @return Virtual machine's config file path.
    */
   DatastorePath getVirtualMachineConfigFilePath(VirtualMachine virtualMachine);

   /**
    * Removes all VM's snapshots.
    *
    * @param virtualMachine Virtual machine.
    * @param consolidate Whether to consolidate disks.
    *
    * @throws Exception In case of snapshot removal failure.
    */
   void removeAllSnapshots(VirtualMachine virtualMachine, boolean consolidate) throws Exception;

   /**
    * Unregisters a virtual machine.
    *
    * @param virtualMachine Virtual machine to unregister.
    * @param disableRelatedMethods Whether to disable related methods of the vm.
    */
   void unregisterVm(VirtualMachine virtualMachine, boolean disableRelatedMethods);

   /**
    * Provides access to authorization-related operations.
    *
    * @return VC auth service.
    */
   VcAuthorizationService getVcAuthorizationService();

   /**
    * Queries VC for VM's replication capabilities on a VC host.
    *
    * @return Map<VmMoRef.value, vmReplicationCapabilities>.
    */
   Map<String, VmReplicationCapabilitiesOrFault> queryReplicationCapabilities(
         ManagedObjectReference[] vmRefs);

   /**
    * Configures all of the instances of hbr agent required for net encrypted replication.
    *
    * @return Return Whether net encryption was enabled.
    */
   boolean checkAndEnableReplicationNetEncryption(
         String hbrVmIp, int instanceId, String hostId, ReplicationConfigSpec vmConfigSpec,
         String vmId);

   /**
    * Disables net encrypted replication on the instances of hbr agent.
    *
    * @return Return Whether net encryption was disabled.
    */
   boolean checkAndDisableReplicationNetEncryption(
         String hbrVmIp, int instanceId, ReplicationConfigSpec vmConfigSpec, String vmId);

   /**
    * Provides access to VC encryption-related operations.
    *
    * @return VC encryption util.
    */
   VcEncryptionUtils getEncryptionUtils();

   /**
    * Applies the HBR filter configuration to the vm.
    */
   ManagedObjectReference applyHbrFilterConfiguration(
         ManagedObjectReference virtualMachine, ReplicationConfigSpec replicationConfigSpec,
         boolean encryption, boolean networkFileEncryption) throws Exception;

   ReplicationConfigSpec getVmReplicationConfigSpec(
         ManagedObjectReference virtualMachine) throws Exception;

   static boolean hostIsVersion65OrOlder(String version) {

      // Matches by string prefix only: "6.5.0" and "5.1" give true, while "6.7.0" or "7.0.3" give
      // false. A null version throws NullPointerException from startsWith.
      if (version.startsWith("6.5")
            || (version.startsWith("6.0"))
            || (version.startsWith("5.5"))
            || (version.startsWith("5.1"))) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Retrieves ReplicationVmInfo for specified VM.
    *
    * @param managedObjectReference The id of the virtual machine.
    * @param timeoutInSeconds Timeout in seconds.
    *
    * @return A {@link HbrManager.ReplicationVmInfo} if there was no error while retrieving the
    * replication information.
    */
   HbrManager.ReplicationVmInfo tryQueryReplicationState(
         ManagedObjectReference managedObjectReference, int timeoutInSeconds) throws Exception;

   boolean isVlcmManagedHost(ManagedObjectReference hostRef);

   boolean isDataSetsReplicationSupported();

   boolean getHbrAgentScaleOutSupport(ManagedObjectReference hostRef, boolean useCachedValue);

   /**
    *  Retrieves the host moRef of a vm.
    */
   ManagedObjectReference getVirtualMachineHostRef(ManagedObjectReference virtualMachine);

   /**
    * Returns whether an SRM subscription license is present.
    */
   boolean checkSrmSubscriptionLicensePresent();

   /**
    *
    * @return Whether the service on the host is running
    */
   static boolean isServiceRunning(ServiceInfo serviceInfo, String serviceName) {
      // Returns false both when no service matches the name and when the matched service is
      // stopped.
      Service service = getService(serviceInfo, serviceName);

      return isServiceRunning(service);
   }

   /**
    * Returns whether or not service is running on the host.
    * @param service service to check, may be null.
    */
   static boolean isServiceRunning(Service service) {
      // Null stands for a service that was not found, so it is reported as not running rather than
      // causing a failure.
      if (service == null) {
         return false;
      }

      return service.isRunning();
   }

   /**
    * Returns {@link Service} with the key corresponding to serviceName.
    *
    * @param serviceInfo object containing an array of {@link Service}s
    */
   static Service getService(ServiceInfo serviceInfo, String serviceName) {
      Service[] serviceArray = serviceInfo.getService();

      // A host that reports no service array yields null, which the callers above turn into "not
      // running".
      if (serviceArray == null) {
         return null;
      }

      // Returns the first service whose key equals the name ignoring case, so asking for "Foo"
      // finds key "foo". Later entries with the same key are never reached.
      for (Service s: serviceArray) {
         final String serviceKey = s.getKey();
         if (serviceKey.equalsIgnoreCase(serviceName)) {
            return s;
         }
      }

      return null;
   }

   /**
    * The Void future carries only completion or failure, never a result value.
    */
   CompletableFuture<Void> ensureServiceRunning(String hostId, String serviceName);

   CompletableFuture<Void> ensureServiceStopped(String hostId, String serviceName);
}
