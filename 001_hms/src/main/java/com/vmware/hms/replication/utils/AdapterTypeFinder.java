/*
 * Holds the default disk adapter type, as the name of the lsiLogic VirtualDiskAdapterType
 * constant.
 */
package com.vmware.hms.replication.utils;

import com.vmware.vim.binding.vim.VirtualDiskManager;

public class AdapterTypeFinder {

    /**
     * The adapter type which is used by default <code>lsiLogic</code>
     */
    public static final String DEFAULT_ADAPTER_TYPE = VirtualDiskManager.VirtualDiskAdapterType.lsiLogic.name();

}
