/* Stand-in for the storage-policy service's generated API: CapabilityInstance, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability;

public class CapabilityInstance {
   public ConstraintInstance[] constraint;
   public CapabilityMetadata.UniqueId id;

   public ConstraintInstance[] getConstraint() {
      return constraint;
   }
   public void setConstraint(ConstraintInstance[] constraint) {
      this.constraint = constraint;
   }
   public CapabilityMetadata.UniqueId getId() {
      return id;
   }
   public void setId(CapabilityMetadata.UniqueId id) {
      this.id = id;
   }
}
