/*
 * Resolves the WSDL type names of Datacenter and Folder once, when the interface is initialised,
 * through HmsPluginVmodlContext.
 */
package com.vmware.hms.o11n.util;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;

public interface ManagedObjectConstants {
    public static final String DATACENTER = HmsPluginVmodlContext.getVmodlType(Datacenter.class).getWsdlName();
    public static final String FOLDER = HmsPluginVmodlContext.getVmodlType(Folder.class).getWsdlName();
}
