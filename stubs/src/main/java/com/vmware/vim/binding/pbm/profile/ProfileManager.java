/* Stand-in for the storage-policy service's generated API: ProfileManager, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProfileManager extends ManagedObject {
   ProfileId[] queryAssociatedProfile(ServerObjectRef entity);
   Profile[] retrieveContent(ProfileId[] profileIds);
   DefaultProfileInfo[] queryDefaultRequirementProfiles(PlacementHub[] arg0);
   AssociateAndApplyPolicyStatus[] associateAndApplyVsanEntities(AssociateAndApplyProfileSpec[] arg0);
   ProfileId queryDefaultRequirementProfile(PlacementHub hub);
   String retrieveContentAsString(ProfileId arg0, PlacementHub arg1, Object arg2);
   CapabilityObjectSchema[] fetchCapabilitySchema(Object arg0, String[] arg1);
   ProfileId[] queryProfile(ResourceType resourceType, String profileCategory);
}
