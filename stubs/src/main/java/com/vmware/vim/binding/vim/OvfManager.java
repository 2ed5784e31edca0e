/* Stand-in for the virtualization API binding type OvfManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface OvfManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.OvfManager.CreateDescriptorResult createDescriptor(com.vmware.vim.binding.vmodl.ManagedObjectReference obj, com.vmware.vim.binding.vim.OvfManager.CreateDescriptorParams cdp);

   public static class CreateDescriptorParams {
      public String[] exportOption;
      public String[] getExportOption() { return exportOption; }
      public void setExportOption(String[] exportOption) { this.exportOption = exportOption; }
   }

   /**
    * Has no error or warning lists, which the vSphere descriptor result also returns.
    */
   public static class CreateDescriptorResult {
      public String ovfDescriptor;
      public String getOvfDescriptor() { return ovfDescriptor; }
      public void setOvfDescriptor(String ovfDescriptor) { this.ovfDescriptor = ovfDescriptor; }
   }
}
