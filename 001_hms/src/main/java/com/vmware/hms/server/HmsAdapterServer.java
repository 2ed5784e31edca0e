/*
 * Adapter server whose managed-object lookup falls back to loading the object through the
 * ManagedObjectFactory when the standard lookup finds nothing.
 */
package com.vmware.hms.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.server.impl.AdapterServerImpl;

public class HmsAdapterServer extends AdapterServerImpl {

    private final ManagedObjectFactory objectFactory;

    public HmsAdapterServer(ManagedObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    @Override
    public ManagedObject lookupManagedObject(String moId) {
        ManagedObject result = super.lookupManagedObject(moId);
        // The factory is consulted only when the inherited lookup returns null.
        if (result == null) {
            result = objectFactory.loadManagedObject(moId);
        }
        return result;
    }
}
