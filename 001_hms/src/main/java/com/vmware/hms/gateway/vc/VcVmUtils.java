/*
 * Static helpers for VM management through a VC server view. They disable VM methods in the
 * authorization manager, shut down and power on VMs through VimVmUtils, and build a folder path.
 * Each call derives what it needs from the view on the spot: the authorization manager from the
 * service content and the VMOMI client from the connection context. The class holds no state
 * beyond two string constants.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimVmUtils;
import com.vmware.vim.binding.hms.fault.VmShutdownTimedOutFault;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Contains helper methods for requesting various management functions.
 */
public class VcVmUtils {

   public static final String PATH_SEPARATOR = "/";
   private static final String DATACENTER_TYPE = "Datacenter";

   /**
    * Disables particular methods on a single vm.
    *
    * @param vcView Proxied vimServiceContent
    * @param vmMoId vm whose methods should be disabled.
    * @param methods Methods that should be disabled.
    * @param sourceId Method disabling source ID.
    */
   public static void disableVmMethods(VcServerView vcView, String vmMoId,
         String[] methods, String sourceId) {
      // Query previously disabled methods.
      AuthorizationManager authManager = getAuthManager(vcView);
      // Fetches the methods currently disabled on this VM, each of which may list several
      // disabling sources.
      DisabledMethodInfo[] disabledMethods = getDisabledMethodsForVm(authManager, vmMoId);

      // Disable methods that are not disabled.
      Set<String> alreadyDisabled = new HashSet<String>();
      // Only methods disabled under the same sourceId count as already done. A method disabled
      // solely by another source is requested again under this source.
      if (disabledMethods != null) {
         for (DisabledMethodInfo disabledMethod : disabledMethods) {
            for (DisabledMethodSource source : disabledMethod.getSources()) {
               if (sourceId.equals(source.getSourceId())) {
                  MethodName methodName = disabledMethod.getMethod();
                  alreadyDisabled.add(methodName.getName());
               }
            }
         }
      }
      // The VM is addressed by a reference built from its ID, without reading any property of the
      // VM first.
      ManagedObjectReference[] placeholderVmRefs = new ManagedObjectReference[] {
            new MoRef(VirtualMachine.class, vmMoId) };
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(VirtualMachine.class);
      // The VirtualMachine VMODL type resolves each method name to the MethodName object that a
      // disable request needs.
      ManagedObjectType vmMoType = (ManagedObjectType) vmodlType;

      List<DisabledMethodRequest> requests = new ArrayList<DisabledMethodRequest>();
      // Example: if methods holds destroy and relocate and destroy is already disabled by this
      // source, one request is built, for relocate. Duplicate names in methods produce duplicate
      // requests.
      for (String methodName : methods) {
         if (!alreadyDisabled.contains(methodName)) {
            DisabledMethodRequest request = new DisabledMethodRequest();
            ManagedMethod method = vmMoType.getMethod(methodName);
            request.method = method.getMethodName();
            request.reasonId = VcConstants.DISABLED_METHODS_REASON;
            requests.add(request);
         }
      }
      // When every method is already disabled no remote call is made, so repeating the same call
      // adds no new requests.
      if (!requests.isEmpty()) {
         authManager.disableMethods(placeholderVmRefs,
               requests.toArray(new DisabledMethodRequest[0]), sourceId, false);
      }
   }

   private static DisabledMethodInfo[] getDisabledMethodsForVm(
         AuthorizationManager authManager, String vmMoId) {
      DisabledMethodInfo[] disabledMethods;
      disabledMethods = authManager.queryDisabledMethods(
            new MoRef(VirtualMachine.class, vmMoId));
      return disabledMethods;
   }

   /**
    * The authorization manager reference is read from the connection's service content on every
    * call; no stub is cached.
    */
   private static AuthorizationManager getAuthManager(VcServerView vcView) {
      ManagedObjectReference moRef = ((VcConnectionContext) vcView.getConnectionContext()).getSic()
            .getAuthorizationManager();
      AuthorizationManager authMgr =
            (AuthorizationManager) vcView.createStub(AuthorizationManager.class, moRef);
      return authMgr;
   }

   /**
    * Shutdown the vm and waits until the shutdown is complete.
    *
    * @throws Exception in case of error.
    */
   public static void shutdownVm(VcServerView vcView, String vmId, boolean useSoftPowerOperation,
         int softPowerOpTimeoutSeconds) throws Exception {
      // The stub is created before the shutdown so its name can be read for the timeout fault.
      // Only TimeoutException is converted; other failures propagate.
      VirtualMachine vm = (VirtualMachine) vcView.createStub(VirtualMachine.class,
            new MoRef(VirtualMachine.class, vmId));
      try {
         VimVmUtils.shutdownVm(((VcConnectionContext) vcView.getConnectionContext()).getVmomiClient(), vmId,
               useSoftPowerOperation, softPowerOpTimeoutSeconds);
      } catch (TimeoutException e) {
         throw new VmShutdownTimedOutFault(null, vm.getName(), softPowerOpTimeoutSeconds);
      }
   }

   /**
    * Power on the VM.
    *
    * @throws Exception If powering on the vm failed.
    */
   public static void powerOn(VcServerView vcView, VirtualMachine targetVm)
         throws Exception {
      VimVmUtils.powerOn(((VcConnectionContext) vcView.getConnectionContext()).getVmomiClient(), targetVm);
   }

   /**
    * Returns simple Unix-style path of the folder, walking up its parents until a datacenter
    * is reached.
    *
    * @param vcView VC server view.
    * @param childFolderRef Folder whose path is built.
    * @return Unix style path.
    */
   public static String getFullFolderPath(VcServerView vcView, ManagedObjectReference childFolderRef) {
      ManagedEntity folder = (ManagedEntity) vcView.createStub(ManagedEntity.class, childFolderRef);
      // Builds the path by prepending each ancestor's name and a separator. For folder vms under
      // folder vm under datacenter DC1, the path grows from vms to vm/vms to DC1/vm/vms.
      StringBuilder path = new StringBuilder(folder.getName());

      while ((folder = folder.getParent() != null ? (ManagedEntity) vcView.createStub(ManagedEntity.class,
              folder.getParent()) : null) != null) {
         path.insert(0, folder.getName() + PATH_SEPARATOR);
         // The datacenter's own name is added before stopping. A chain without a datacenter ends
         // at the entity whose parent is null.
         if(folder._getRef().getType().equals(DATACENTER_TYPE))
             break;
      }
      return path.toString();
   }
}
