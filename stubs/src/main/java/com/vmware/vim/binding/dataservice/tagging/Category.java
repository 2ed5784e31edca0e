/* Stand-in for the tagging API's category managed object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Category extends ManagedObject {
   CategoryInfo getInfo();

   ManagedObjectReference createTag(TagInfo info) throws AlreadyExistsFault;
}
