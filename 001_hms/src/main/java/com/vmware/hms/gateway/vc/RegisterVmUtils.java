/*
 * Validates VC placement targets and registers a recovered VM from its config file. The pool-level
 * hardware-version check walks the hosts of the pool's owning compute resource and calls the
 * host-level check for each one. The host-level check asks that host's environment browser for a
 * config option matching the version. Registration starts the folder's register task and waits for
 * it through VcTaskMonitor. It then maps certain task errors to recovery faults, using
 * isFolderOfType to tell a wrong folder type apart from other NotSupported errors. All methods are
 * static and share only the logger.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.fault.recovery.NotVmFolderFault;
import com.vmware.vim.binding.hms.fault.recovery.VmxFileAlreadyRegisteredFault;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.VirtualHardwareVersionNotSupported;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterVmUtils {

   /**
    * Logs under a fixed category name rather than the class name, so these messages follow that
    * category's log configuration.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.recovery");

   /**
    * Returns true if the managed folder has a child-type of specified TypeName.
    */
   public static boolean isFolderOfType(VcServerView vcView, ManagedObjectReference folderRef, TypeName typeName) {

      // Check whether this is a vm folder.
      Folder folder = (Folder) vcView.createStub(Folder.class, folderRef);
      // Linear scan of the folder's allowed child types that stops at the first match; an empty
      // array yields false.
      TypeName[] typeNameArray = folder.getChildType();
      boolean supportedChildType = false;
      for (TypeName tn : typeNameArray) {
         if (typeName.equals(tn)) {
            supportedChildType = true;
            break;
         }
      }
      return supportedChildType;
   }

   /**
    * Checks whether the destination host in the recovery request can support the VM's virtual
    * hardware version. If not then {@link VirtualHardwareVersionNotSupported} is thrown.
    */
   public static void checkVmVirtualHardwareVersion(VcServerView vcView,
         String virtualHardwareVersion, ManagedObjectReference hostRef, String hostName)
         throws VirtualHardwareVersionNotSupported {

      // Nothing to check without a virtual hardware version.
      if (virtualHardwareVersion == null) {
         // A null version counts as supported, so a caller with no recorded version is never
         // rejected by this method.
         return;
      }

      HostSystem host = (HostSystem) vcView.createStub(HostSystem.class, hostRef);
      ManagedObjectReference computeResourceRef = host.getParent();
      ComputeResource computeResource =
            (ComputeResource) vcView.createStub(ComputeResource.class, computeResourceRef);
      ManagedObjectReference environmentBrowserRef = computeResource.getEnvironmentBrowser();
      // With no browser the method returns normally, so the pool-level check treats this host as
      // suitable and stops searching.
      if (environmentBrowserRef == null) {
         log.warn("Environment browser for compute resource " + computeResourceRef.getValue()
               + " is null - perhaps the host is in maintenance mode."
               + " Skipping VM virtual hardware version check.");
         return;
      }

      EnvironmentBrowser environmentBrowser =
            (EnvironmentBrowser) vcView.createStub(EnvironmentBrowser.class, environmentBrowserRef);
      ConfigOption configOption = null;

      try {
         // The returned options are only tested for null below; their contents are not inspected.
         configOption = environmentBrowser.queryConfigOption(virtualHardwareVersion, hostRef);
      } catch (InvalidArgument e) {
         // An unsupported version is reported below as VirtualHardwareVersionNotSupported.
         log.warn("Validation of virtual hardware version " + virtualHardwareVersion
               + " support failed for host " + hostName + " (" + hostRef.getValue() + "): " + e, e);
      }

      // Reached both when the query returned null and when it threw InvalidArgument; other faults
      // from the query propagate unchanged.
      if (configOption == null) {
         VirtualHardwareVersionNotSupported fault =
               new VirtualHardwareVersionNotSupported(hostName, hostRef);
         throw fault;
      }
   }

   /**
    * Tries to confirm that the VM protected contains a virtual hardware version which is supported
    * by at least one of the hosts of the specified pool. Throws a
    * VirtualHardwareVersionNotSupported exception if not supported.
    */
   public static void checkVmVirtualHardwareVersion(VcServerView vcView,
         String virtualHardwareVersion, ManagedObjectReference poolRef)
         throws VirtualHardwareVersionNotSupported {

      // Determine virtual hardware version support of destination cluster.
      ResourcePool resourcePool =
            (ResourcePool) vcView.createStub(ResourcePool.class, poolRef);
      ComputeResource computeResource = (ComputeResource) vcView.createStub(
            ComputeResource.class, resourcePool.getOwner());
      // Hosts come from the pool's owner, so a pool inside a cluster is checked against every host
      // of that cluster.
      ManagedObjectReference[] poolHosts = computeResource.getHost();
      // A null or empty host list skips the check entirely, and the method returns without a
      // fault.
      if (poolHosts != null) {
         boolean foundHostForVmVirtualHardwareVersion = false;
         VirtualHardwareVersionNotSupported versionError = null;
         // Stops at the first host that passes, and each failure overwrites versionError. For
         // hosts A, B and C where only C passes, the loop ends at C and nothing is thrown.
         for (ManagedObjectReference hostRef : poolHosts) {
            try {
               HostSystem host = (HostSystem) vcView.createStub(HostSystem.class, hostRef);
               String hostName = host.getName();
               checkVmVirtualHardwareVersion(vcView, virtualHardwareVersion, hostRef, hostName);
               foundHostForVmVirtualHardwareVersion = true;
               break;
            } catch (VirtualHardwareVersionNotSupported e) {
               versionError = e;
            }
         }
         // Throws only when every host failed. If A and B both fail, B's fault is rethrown, naming
         // host B.
         if (!foundHostForVmVirtualHardwareVersion && versionError != null) {
            throw versionError;
         }
      }
   }

   /**
    * Registers the vm based on provided information.
    */
   public static ManagedObjectReference registerVm(VcServerView vcAdminView, ManagedObjectReference folderRef,
         ManagedObjectReference poolRef, ManagedObjectReference hostRef, String vmxFilePath,
         String vmName) throws Exception {

      Folder folder = (Folder) vcAdminView.createStub(Folder.class, folderRef);
      // The false argument registers the file as a VM rather than a template. The pool and host
      // choose placement, and the call only starts a task.
      ManagedObjectReference registerVmTaskRef = folder.registerVm(vmxFilePath, vmName, false,
            poolRef, hostRef);
      TaskInfo registerVmTaskInfo =
            VcTaskMonitor.waitForCompletingTaskInfo(vcAdminView, registerVmTaskRef,
                  "Register vm in " + folderRef);

      if (TaskInfo.State.success == registerVmTaskInfo.getState()) {
         return (ManagedObjectReference) registerVmTaskInfo.getResult();
      }

      String message = "Failed to register recovered VM '" + vmName + "' with config file '"
            + vmxFilePath + "'.";
      Exception cause = registerVmTaskInfo.getError();

      // The folder's child types are checked to tell whether NotSupported came from a folder that
      // cannot hold virtual machines. If the folder can hold them, control falls through and the
      // original fault is thrown.
      if (cause instanceof NotSupported) {
         log.error(message, registerVmTaskInfo.getError());
         VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
         TypeName vimVirtualMachineTypeName =
               vmodlTypeMap.getVmodlType(VirtualMachine.class).getTypeName();
         if (!isFolderOfType(vcAdminView, folderRef, vimVirtualMachineTypeName)) {
            NotVmFolderFault fault =  new NotVmFolderFault(null, folderRef);
            fault.setMessage("Invalid folder type - not for virtual machines.");
            throw fault;
         }

      } else if (cause instanceof AlreadyExists) {
         // The AlreadyExists fault is logged in full and replaced by a recovery fault naming the
         // config file path.
         log.error(message, registerVmTaskInfo.getError());
         VmxFileAlreadyRegisteredFault fault =
               new VmxFileAlreadyRegisteredFault(null, vmxFilePath);
         fault.setMessage("The config file '" + vmxFilePath
               + "' is already registered in another virtual machine.");
         throw fault;
      }

      // Any other task error, including NotSupported on a valid VM folder, is rethrown as the task
      // reported it.
      throw cause;
   }
}
