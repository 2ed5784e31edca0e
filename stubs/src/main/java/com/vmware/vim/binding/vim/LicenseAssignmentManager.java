/* Stand-in for the virtualization API binding type LicenseAssignmentManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface LicenseAssignmentManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.LicenseAssignmentManager.LicenseAssignment[] queryAssignedLicenses(String entityId);

   /**
    * Has no entityId, scope or entityDisplayName, which the vSphere license assignment also
    * carries.
    */
   public static class LicenseAssignment {
      public com.vmware.vim.binding.vim.LicenseManager.LicenseInfo assignedLicense;
      public com.vmware.vim.binding.vmodl.KeyAnyValue[] properties;
      public com.vmware.vim.binding.vim.LicenseManager.LicenseInfo getAssignedLicense() { return assignedLicense; }
      public void setAssignedLicense(com.vmware.vim.binding.vim.LicenseManager.LicenseInfo assignedLicense) { this.assignedLicense = assignedLicense; }
      public com.vmware.vim.binding.vmodl.KeyAnyValue[] getProperties() { return properties; }
      public void setProperties(com.vmware.vim.binding.vmodl.KeyAnyValue[] properties) { this.properties = properties; }
   }
}
