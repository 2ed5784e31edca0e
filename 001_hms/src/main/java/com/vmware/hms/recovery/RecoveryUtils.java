/*
 * Finds a VM's vmx config file in a replica group image and points an existing VM at it.
 * getVmxPath takes the first VM of the group image and finds its config file of type config. It
 * then builds a datastore path string from that file's datastore, folder and file name, using the
 * connection's vmomi client. reloadFromPath splits the new path and the VM's current vmx path into
 * components and compares them. On a match it reloads the VM in place; otherwise it runs a
 * reloadFromPath task, waits for it and turns a failure into a fault. The class keeps no state of
 * its own besides the shared logger.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.vim.binding.hms.ConfigFileImage;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.VirtualMachineImage;
import com.vmware.vim.binding.hms.fault.recovery.MissingVmxFileFault;
import com.vmware.vim.binding.hms.fault.recovery.VmxFileAlreadyRegisteredFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for VM recovery.
 */
public class RecoveryUtils {
   /**
    * Logs under the fixed name hms.recovery, not under the class name.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.recovery");

   /**
    * Default power on value.
    */
   public static boolean getDefaultRecoveryPowerOnValue(Boolean powerOn) {
      // A null request means no power-on: null gives false, Boolean.TRUE gives true, Boolean.FALSE
      // gives false.
      return (powerOn != null) ? powerOn.booleanValue() : false;
   }

   /**
    * Gets the vmx datastore path of the first vm in the group image.
    */
   public DatastorePath getVmxDatastorePath(GroupImage image) {
      // Only the first VM is used; an empty vms array throws ArrayIndexOutOfBoundsException here.
      VirtualMachineImage vmImage = image.getVms()[0];
      return getVmxDatastorePath(vmImage);
   }

   /**
    * Gets the vmx datastore path of the input vm image, or null if it has no config file.
    */
   public DatastorePath getVmxDatastorePath(VirtualMachineImage vmImage) {
      ConfigFileImage[] configFiles = vmImage.getConfigFiles();
      DatastorePath vmxDatastorePath = null;
      for (ConfigFileImage configFile : configFiles) {
         // Enum.valueOf throws IllegalArgumentException for a type string that names no FileType
         // constant; the first file of type config wins and later ones are ignored.
         if (ConfigFileImage.FileType.valueOf(configFile.getType()) == ConfigFileImage.FileType.config) {
            vmxDatastorePath = configFile.getFilePath();
            break;
         }
      }
      return vmxDatastorePath;
   }

   /**
    * Gets the vmx file path of the first VM in the input group image.
    */
   public String getVmxPath(VcServerView vcView, GroupImage image)
         throws Exception {
      DatastorePath vmxDatastorePath = getVmxDatastorePath(image);

      // Without a config-typed file no path can be built, so a MissingVmxFileFault is thrown
      // instead of returning null.
      if (vmxDatastorePath == null) {
         MissingVmxFileFault fault = new MissingVmxFileFault(null, null);
         fault.setMessage("Failed to lookup vmx in VM " + " replica image config files.");
         throw fault;
      }

      String vmxFilePath = PathHelper.formatDatastorePath(
            ((VcConnectionContext) vcView.getConnectionContext()).getVmomiClient(),
            vmxDatastorePath.getDatastore(), vmxDatastorePath.getPath(), vmxDatastorePath.getFileName());

      return vmxFilePath;
   }

   /**
    * Reloads an existing VM with the specified new vmx file path.
    * The result tells whether the new path points to the same vmx file.
    */
   public ReloadVmResult reloadFromPath(VcServerView vcView, ManagedObjectReference vmRef, String newVmxFilePath)
         throws Exception {
      // Stub used to read the VM's current config and to make both reload calls.
      VirtualMachine vm = (VirtualMachine) vcView.createStub(VirtualMachine.class, vmRef);

      ConfigInfo config = vm.getConfig();
      String oldConfigFilePath = config.getFiles().getVmPathName();

      boolean reloadSameVm = false;

      // A VM with no current vmx path skips the comparison and always goes through the
      // reloadFromPath task.
      if (oldConfigFilePath != null) {
         // If the vmx file path is the same, reload the existing VM
         PathHelper.PathComponents oldConfigFilePathComponents = PathHelper.splitDatastorePath(oldConfigFilePath);
         PathHelper.PathComponents newConfigFilePathComponents = PathHelper.splitDatastorePath(newVmxFilePath);

         // The match is decided on the components PathHelper extracts, not on the raw path
         // strings.
         if (oldConfigFilePathComponents.equals(newConfigFilePathComponents)) {
            log.debug("Same config file path detected for VM " + vmRef.getValue() + ": " + newVmxFilePath);
            reloadSameVm = true;
         }
      }

      if (reloadSameVm) {
         // Same file: an in-place reload is enough and no task is started; the result carries true
         // and the unchanged old path.
         vm.reload();
         return new ReloadVmResult(reloadSameVm, oldConfigFilePath);
      }

      ManagedObjectReference reloadFromPathTaskRef = vm.reloadFromPath(newVmxFilePath);

      // Blocks until the task completes, then checks its final state.
      TaskInfo reloadFromPathTaskInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView, reloadFromPathTaskRef,
            "Reload from path " + vmRef);

      if (TaskInfo.State.success == reloadFromPathTaskInfo.getState()) {
         // Success returns false with the previous vmx path, so callers can tell the VM now uses a
         // different file.
         return new ReloadVmResult(reloadSameVm, oldConfigFilePath);
      } else {
         String message = "Failed to reloadFromPath VM " + vmRef.getValue() + " with config file '" + newVmxFilePath
               + "'.";

         // Only AlreadyExists is mapped to a specific fault; any other error is rethrown as is.
         Exception cause = reloadFromPathTaskInfo.getError();
         if (cause instanceof AlreadyExists) {
            log.error(message, reloadFromPathTaskInfo.getError());

            VmxFileAlreadyRegisteredFault fault = new VmxFileAlreadyRegisteredFault(null, newVmxFilePath);
            fault.setMessage("The config file '" + newVmxFilePath + "' is already registered in another virtual machine.");
            throw fault;
         } else {
            throw cause;
         }
      }
   }
}
