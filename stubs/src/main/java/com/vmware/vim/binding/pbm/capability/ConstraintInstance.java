/* Stand-in for the storage-policy service's generated API: ConstraintInstance, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability;

public class ConstraintInstance {
   public PropertyInstance[] propertyInstance;

   public PropertyInstance[] getPropertyInstance() {
      return propertyInstance;
   }
   public void setPropertyInstance(PropertyInstance[] propertyInstance) {
      this.propertyInstance = propertyInstance;
   }
}
