/* Stand-in for the storage-policy service's generated API: SubProfileCapabilityConstraints, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

public class SubProfileCapabilityConstraints extends CapabilityConstraints {
   public SubProfileCapabilityConstraints.SubProfile[] subProfiles;

   public SubProfileCapabilityConstraints.SubProfile[] getSubProfiles() {
      return subProfiles;
   }
   public void setSubProfiles(SubProfileCapabilityConstraints.SubProfile[] subProfiles) {
      this.subProfiles = subProfiles;
   }

   public static class SubProfile {
      public CapabilityInstance[] capability;

      public CapabilityInstance[] getCapability() {
         return capability;
      }
      public void setCapability(CapabilityInstance[] capability) {
         this.capability = capability;
      }
   }
}
