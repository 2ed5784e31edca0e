/* Stand-in for the tagging API's tag managed object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Tag extends ManagedObject {
   TagInfo getInfo();
}
