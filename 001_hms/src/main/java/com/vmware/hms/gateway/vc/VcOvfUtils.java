/*
 * Produces an OVF descriptor string for a VM through the VC OvfManager, using the server view
 * given at construction for every call. Each request reads the OvfManager reference from the
 * connection's service content, creates a stub for it, and invokes createDescriptor.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.hms.HmsException;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.OvfManager;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VcOvfUtils {

   private final VcServerView serverView;

   public VcOvfUtils(VcServerView serverView) {
      this.serverView = serverView;
   }

   /**
    * Export option that, when passed, asks for MAC addresses of all Ethernet devices to be
    * included in the descriptor.
    */
   private static final String OVF_OPTION_EXPORT_MAC_ADDRESS_ALL_ETH_DEVICES = "mac";

   /**
    * Generates vm descriptor for provided vm.
    *
    * @param vmMoRef vm moRef.
    * @param exportMacAddress whether to include network information in its string representation.
    *
    * @return vm descriptor in string representation.
    */
   public String getOvfDescriptor(ManagedObjectReference vmMoRef, boolean exportMacAddress)
         throws HmsException, TaskInProgress, VmConfigFault, ConcurrentAccess, FileFault,
         InvalidState {

      // The cast to VcConnectionContext requires the view to be built on a VC connection; the
      // manager's reference comes from its service content.
      ManagedObjectReference ovfMoRef =
            ((VcConnectionContext) serverView.getConnectionContext()).getSic().ovfManager;
      OvfManager ovfManager =
            (OvfManager) serverView.createStub(OvfManager.class, ovfMoRef);
      OvfManager.CreateDescriptorParams cdp = new OvfManager.CreateDescriptorParams();
      // Without the flag no export options are set, so the descriptor is built with the defaults
      // of createDescriptor.
      if (exportMacAddress) {
         cdp.setExportOption(new String[] { OVF_OPTION_EXPORT_MAC_ADDRESS_ALL_ETH_DEVICES });
      }

      OvfManager.CreateDescriptorResult result = ovfManager.createDescriptor(vmMoRef, cdp);

      return result.getOvfDescriptor();
   }

}
