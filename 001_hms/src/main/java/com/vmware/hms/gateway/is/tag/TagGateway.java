/*
 * Contract for marking datastores with a replication-disks tag, finding objects that carry tags,
 * and tagging hosts as disallowed; two methods complete asynchronously.
 */
package com.vmware.hms.gateway.is.tag;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

public interface TagGateway {

    void addHasVrDisksTagToDatastore(ManagedObjectReference datastore);

    void removeHasVrDisksTagFromDatastore(ManagedObjectReference datastore);

    boolean hasHasVrDisksTag(ManagedObjectReference datastore);

    /**
     * The returned array is positional: element i reports the outcome for datastores[i].
     */
    Exception[] addHasVrDisksTagToDatastores(ManagedObjectReference[] datastores);

    Exception[] removeHasVrDisksTagFromDatastores(ManagedObjectReference[] datastores);

    ManagedObjectReference[] findAllDatastoresWithHasVrDisksTag();

    ManagedObjectReference[] findMoRefsWithAnyTag(String[] tagNames, String categoryName);

    CompletableFuture<ManagedObjectReference[]> findAllManagedObjectsWithDisallowedTag();

    CompletableFuture<Void> addDisallowedTagToHost(ManagedObjectReference host);
}
