/* Stand-in for the API's managed object root: every server-side object and every client stub has
 * a reference. */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
   ManagedObjectReference _getRef();
}
