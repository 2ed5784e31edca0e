/*
 * Keeps a tagging client for the inventory service and makes sure two tag categories and their
 * tags exist, then attaches, detaches and queries those tags on datastores and hosts. Every public
 * operation first calls init(true), which creates the client and resolves the category and tag
 * references once, under a lock; later calls all share those cached references. Creation can be
 * repeated safely: a category or tag that already exists is looked up by name instead. Object
 * references become direct URIs for the tag manager, and URIs coming back are mapped to references
 * by convert. destroy closes the client and clears the initialized flag, so the next call sets
 * everything up again.
 */
package com.vmware.hms.gateway.is.tag.impl;

import com.vmware.hms.gateway.is.impl.InventoryServiceFactory;
import com.vmware.hms.gateway.is.tag.ObjectNotFound;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.core.util.VmomiUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class TagGatewayImpl implements TagGateway, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(TagGatewayImpl.class);

    private static final String VIM25_NAMESPACE = "urn:vim25";

    private static final String VR_CATEGORY = "vSphereReplication";

    private static final String HAS_VR_DISKS_TAG = "com.vmware.vr.HasVrDisks";

    private static final String DISALLOWED_HOST_CATEGORY = "vSphereReplication.disallowedHost";

    private static final String DISALLOWED_HOST_TAG = "com.vmware.vr.disallowedHost";

    private final InventoryServiceFactory isFactory;

    /**
     * Created by initImpl and closed by destroy or after a failed init; getTagManager refuses to
     * run while it is null.
     */
    private Client client;

    /**
     * Volatile so the unlocked check in init sees the references written by initImpl, which sets
     * this flag only after every reference is assigned.
     */
    private volatile boolean initialized = false;

    /**
     * Resolved once per initialization; the tag references are passed to every attach, detach and
     * query call, and hasHasVrDisksTag compares against one of them with equals.
     */
    private ManagedObjectReference vrCategoryRef;

    private ManagedObjectReference hasVrDisksTagRef;

    private ManagedObjectReference disallowedHostCategoryRef;

    private ManagedObjectReference disallowedHostTagRef;

    @Autowired
    public TagGatewayImpl(InventoryServiceFactory isFactory) {
        this.isFactory = isFactory;
    }

    /**
     * initImpl calls this on every initialization attempt, so a retry after a failure or after
     * destroy gets a fresh client.
     */
    protected Client createInventoryServiceClient() {
        return this.isFactory.createClient();
    }

    /**
     * Non-throwing form: a failure is only logged and initialized stays false, so the next gateway
     * call attempts setup again.
     */
    public void init() {
        init(false);
    }

    /**
     * Double-checked locking: the first test skips the lock once setup is done, and the second
     * stops two threads that both passed the first test from initializing twice.
     */
    private void init(boolean throwEx) {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                initImpl();
            } catch (Exception e) {
                // A partly set up client is closed so that a failed attempt leaves no connection
                // open before the next attempt creates another one.
                if (client != null) {
                    client.close();
                }
                if (throwEx) {
                    throw new RuntimeException("Failed to initialize TagGateway", e);
                } else {
                    LOG.warn("Failed to initialize TagGateway", e);
                }
            }
        }
    }

    private TagManager getTagManager() {
        // requireNonNull turns a call made before initImpl or after destroy into a
        // NullPointerException with the message "not initialized".
        return Objects.requireNonNull(client, "not initialized").getTagManager();
    }

    private void initImpl() throws Exception {
        client = createInventoryServiceClient();

        // Each tag is created after its category because createTag needs the category reference;
        // the flag is set last, so a failure in any step leaves the gateway uninitialized.
        createVrCategory();

        createHasVrDisksTag();

        createDisallowedHostCategory();

        createDisallowedHostTag();

        LOG.info("hasVrDisksTagRef={}, disallowedHostTagRef={}", hasVrDisksTagRef, disallowedHostTagRef);

        initialized = true;
    }

    private void createVrCategory() {
        CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
        // Single cardinality lets an object carry at most one tag from this category.
        categoryInfo.setCardinality(CategoryInfo.Cardinality.single);
        categoryInfo.setDescription("vSphere Replication Category (do not rename)");
        categoryInfo.setName(VR_CATEGORY);
        vrCategoryRef = createCategory(categoryInfo);
    }

    private void createHasVrDisksTag() {
        TagInfoImpl tagInfo = new TagInfoImpl();
        tagInfo.setName(HAS_VR_DISKS_TAG);
        tagInfo.setDescription(
            "Indicates that a given Datastore has vSphere Replication Disk(s) present (do not rename)");
        this.hasVrDisksTagRef = createTag(vrCategoryRef, tagInfo);
    }

    private void createDisallowedHostCategory() {
        CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
        categoryInfo.setCardinality(CategoryInfo.Cardinality.single);
        categoryInfo.setDescription("vSphere Replication Disallowed Host Category (do not rename)");
        categoryInfo.setName(DISALLOWED_HOST_CATEGORY);
        // Limits this category's tags to hosts, datacenters and clusters in the vim25 namespace.
        categoryInfo.setAssociableEntityType(new QName[] {
            new QNameImpl(VIM25_NAMESPACE, "HostSystem"),
            new QNameImpl(VIM25_NAMESPACE, "Datacenter"),
            new QNameImpl(VIM25_NAMESPACE, "ClusterComputeResource")});
        this.disallowedHostCategoryRef = createCategory(categoryInfo);
    }

    private void createDisallowedHostTag() {
        TagInfoImpl tagInfo = new TagInfoImpl();
        tagInfo.setName(DISALLOWED_HOST_TAG);
        tagInfo.setDescription(
            "Indicates that a given host (or hosts under a given cluster or datacenter) "
            + "should not be used by vSphere Replication (do not rename)");
        this.disallowedHostTagRef = createTag(disallowedHostCategoryRef, tagInfo);
    }

    /**
     * Creates the tag under the given category. When the service answers AlreadyExistsFault, it
     * finds the existing tag by name within that category instead, so repeated initialization
     * reuses the same tag; any other fault propagates to init.
     */
    private ManagedObjectReference createTag(
            ManagedObjectReference categoryRef,
            TagInfoImpl tagInfo) {
        String tagName = tagInfo.getName();
        LOG.info("creating Tag[" + tagName + "] ...");
        ManagedObjectReference ref;
        try {
            Category category = client.getVmomiClient().createStub(Category.class, categoryRef);
            ref = category.createTag(tagInfo);

            LOG.info("creating Tag[" + tagName + "] ..." + "OK");
        } catch (AlreadyExistsFault fault) {
            LOG.info("creating Tag[" + tagName + "] ..." + "already exists");
            ref = findTag(tagName, categoryRef);
            // The fault says the tag exists, so failing to find it means the name lookup and the
            // service disagree; continuing with a null reference would break every later attach.
            if (ref == null) {
                throw new IllegalStateException(
                    "impossible: Tag[" + tagName + "] already exists but cannot be found");
            }
        }
        return ref;
    }

    /**
     * Same create-or-find pattern as createTag, but the lookup on AlreadyExistsFault searches all
     * categories by name.
     */
    private ManagedObjectReference createCategory(CategoryInfoImpl categoryInfo) {
        String categoryName = categoryInfo.getName();
        ManagedObjectReference categoryRef = null;
        LOG.info("creating Category[" + categoryName + "] ...");
        try {
            categoryRef = getTagManager().createCategory(categoryInfo);
            LOG.info("creating Category[" + categoryName + "] ..." + "OK");
        } catch (AlreadyExistsFault fault) {
            LOG.info("creating Category[" + categoryName + "] ..." + "already exists");
            categoryRef = findCategory(categoryName);
            if (categoryRef == null) {
                throw new IllegalStateException(
                    "impossible: Category[" + categoryName + "] already exists but cannot be found");
            }
        }
        return categoryRef;
    }

    /**
     * Scans every category and fetches each one's info, one remote call per category, comparing
     * names without regard to case; it returns the first match or null. A null name returns null
     * without any remote call, which makes findTag search all tags.
     */
    private ManagedObjectReference findCategory(String categoryName) {
        if (categoryName == null) {
            return null;
        }
        ManagedObjectReference[] categories = getTagManager().enumerateCategories();

        LOG.debug("{} Tag Categories found:", categories.length);

        for (int i = 0; i < categories.length; i++) {
            ManagedObjectReference ref = categories[i];
            Category category = client.getVmomiClient().createStub(Category.class, ref);
            CategoryInfo info = category.getInfo();
            LOG.debug("{}.{}", i, info);
            if (categoryName.equalsIgnoreCase(info.getName())) {
                return ref;
            }
        }

        return null;
    }

    private ManagedObjectReference findTag(String tagName, ManagedObjectReference categoryRef) {
        ManagedObjectReference[] tagRefs = null;
        // With a category, the search covers only that category's tags; without one, every tag is
        // enumerated, so a name used in several categories returns whichever match comes first.
        if (categoryRef != null) {
            tagRefs = getTagManager().queryTagsByCategory(categoryRef);
        } else {
            tagRefs = getTagManager().enumerateTags();
        }
        String msg = "tags found" + (categoryRef != null ? " for category '" + categoryRef + "'" : "");
        // A null or empty tag list returns null before the loop.
        if (tagRefs != null && tagRefs.length != 0) {
            LOG.debug("{} {}", tagRefs.length, msg);
        } else {
            LOG.debug("No {}", msg);
            return null;
        }

        for (int i = 0; i < tagRefs.length; i++) {
            ManagedObjectReference ref = tagRefs[i];
            Tag tag = client.getVmomiClient().createStub(Tag.class, ref);
            TagInfo info = tag.getInfo();
            LOG.debug("{}.{}", i, info);
            // Names compare without regard to case, so a tag whose name differs only in letter
            // case still matches.
            if (tagName.equalsIgnoreCase(info.getName())) {
                return ref;
            }
        }

        LOG.warn("No tag found for name '{}'", tagName);

        return null;
    }

    @Override
    public void addHasVrDisksTagToDatastore(ManagedObjectReference datastore) {
        // init(true) makes a setup failure reach the caller as a RuntimeException instead of only
        // being logged.
        init(true);

        // The tag manager addresses objects by direct URI rather than by managed object reference.
        URI objectRef = VmomiUtil.createDirectURI(datastore);

        Throwable error = null;
        try {
            getTagManager().attachTagsToObject(objectRef, new ManagedObjectReference[] {hasVrDisksTagRef});
            LOG.info("Attached Tag[" + HAS_VR_DISKS_TAG + "] to [" + objectRef + "]");
        } catch (ManagedObjectNotFound e) {
            throw new ObjectNotFound(objectRef.toString(), e);
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            throw new RuntimeException(
                "Failed to add Tag[" + HAS_VR_DISKS_TAG + "] to [" + objectRef + "]", error);
        }
    }

    @Override
    public void removeHasVrDisksTagFromDatastore(ManagedObjectReference datastore) {
        init(true);

        URI objectRef = VmomiUtil.createDirectURI(datastore);

        Throwable error = null;
        try {
            getTagManager().detachTagsFromObject(objectRef, new ManagedObjectReference[] {hasVrDisksTagRef});
            LOG.info("Detached Tag[" + HAS_VR_DISKS_TAG + "] from [" + objectRef + "]");
        } catch (ManagedObjectNotFound e) {
            throw new ObjectNotFound(objectRef.toString(), e);
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            throw new RuntimeException(
                "Failed to detached Tag[" + HAS_VR_DISKS_TAG + "] from [" + objectRef + "]", error);
        }
    }

    @Override
    public boolean hasHasVrDisksTag(ManagedObjectReference datastore) {
        init(true);

        URI objectRef = VmomiUtil.createDirectURI(datastore);

        Throwable error = null;
        try {
            ManagedObjectReference[] tagRefs = getTagManager().queryAttachedTags(objectRef);
            // A null tag list means nothing is attached, so the answer is false; otherwise it is
            // whether any attached reference equals the cached tag reference.
            if (tagRefs == null) {
                return false;
            }
            for (ManagedObjectReference tagRef : tagRefs) {
                if (tagRef.equals(hasVrDisksTagRef)) {
                    return true;
                }
            }
            return false;
        } catch (ManagedObjectNotFound e) {
            throw new ObjectNotFound(objectRef.toString(), e);
        } catch (Throwable t) {
            error = t;
        }

        // Reached only when the query failed with something other than ManagedObjectNotFound.
        throw new RuntimeException(
            "Failed to queryAttachedTags of object " + objectRef, error);
    }

    @Override
    public Exception[] addHasVrDisksTagToDatastores(ManagedObjectReference[] datastores) {
        // A null array is rejected up front; an empty one still runs init and sends an empty bulk
        // request.
        if (datastores == null) {
            throw new IllegalArgumentException();
        }

        init(true);

        int size = datastores.length;

        URI[] objectRefs = new URI[size];

        for (int i = 0; i < size; i++) {
            objectRefs[i] = VmomiUtil.createDirectURI(datastores[i]);
        }

        // One bulk request attaches the tag to all objects, and results are read by index: with
        // three datastores, slot 1 holds the error reported for the second one.
        TagManager.AttachTagsResult[] atr = getTagManager()
            .bulkAttachTags(objectRefs, new ManagedObjectReference[] {hasVrDisksTagRef});

        Exception[] result = new Exception[size];
        for (int i = 0; i < size; i++) {
            result[i] = atr[i].getError();
        }

        return result;
    }

    @Override
    public CompletableFuture<Void> addDisallowedTagToHost(ManagedObjectReference host) {
        var future = new VlsiCompletableFuture<Void>();

        // A null host yields a future that has already failed, instead of a thrown exception.
        if (host == null) {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException());
        }

        init(true);

        URI objectRefs = VmomiUtil.createDirectURI(host);

        try {
            // The request completes future asynchronously; an exception thrown while issuing it is
            // routed into the same future.
            getTagManager().attachTagsToObject(
                objectRefs,
                new ManagedObjectReference[] {disallowedHostTagRef},
                future);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    @Override
    public Exception[] removeHasVrDisksTagFromDatastores(ManagedObjectReference[] datastores) {
        if (datastores == null) {
            throw new IllegalArgumentException();
        }

        init(true);

        int size = datastores.length;

        URI[] objectRefs = new URI[size];

        for (int i = 0; i < size; i++) {
            objectRefs[i] = VmomiUtil.createDirectURI(datastores[i]);
        }

        // Mirror of addHasVrDisksTagToDatastores: one bulk detach, with errors returned by
        // position.
        TagManager.DetachTagsResult[] dtr = getTagManager()
            .bulkDetachTags(objectRefs, new ManagedObjectReference[] {hasVrDisksTagRef});

        Exception[] result = new Exception[size];
        for (int i = 0; i < size; i++) {
            result[i] = dtr[i].getError();
        }

        return result;
    }

    @Override
    public ManagedObjectReference[] findAllDatastoresWithHasVrDisksTag() {
        init(true);

        // Returns null rather than an empty array when the query yields no list.
        return findMoRefsWithTag(hasVrDisksTagRef);
    }

    @Override
    public CompletableFuture<ManagedObjectReference[]> findAllManagedObjectsWithDisallowedTag() {
        // Here, setup and request failures come back as a failed future rather than being thrown.
        VlsiCompletableFuture<URI[]> queryFuture;
        try {
            init(true);

            queryFuture = new VlsiCompletableFuture<>();

            getTagManager().queryAttachedObjects(disallowedHostTagRef, queryFuture);
        } catch (Exception exc) {
            return CompletableFuture.failedFuture(exc);
        }

        // When the query completes, its URIs are mapped to references; a failed query skips
        // convert and fails the returned future.
        return queryFuture.thenApply(this::convert);
    }

    @Override
    public ManagedObjectReference[] findMoRefsWithAnyTag(String[] tagNames, String categoryName) {
        // Null or empty tagNames return null, not an empty array, and skip initialization.
        if (tagNames == null || tagNames.length == 0) {
            return null;
        }

        init(true);

        // A null or unknown category name leaves categoryRef null, so each tag name is looked up
        // among all tags.
        ManagedObjectReference categoryRef = findCategory(categoryName);

        // Holds the tagged objects, not tags; the set merges duplicates, so tag A on {x, y} and
        // tag B on {y} give x and y once each, in no fixed order.
        Set<ManagedObjectReference> tags = new HashSet<>();

        for (String tagName : tagNames) {
            ManagedObjectReference tagRef = findTag(tagName, categoryRef);
            if (tagRef != null) {
                ManagedObjectReference[] taggedMoRefs = findMoRefsWithTag(tagRef);
                if (taggedMoRefs != null) {
                    tags.addAll(Arrays.asList(taggedMoRefs));
                } else {
                    LOG.debug("Morefs tagged with '{}' not found", tagName);
                }
            } else {
                LOG.warn("Tag with name '{}' not found", tagName);
            }
        }

        // Unknown tags and tags with no object list are skipped, so the result may be empty but is
        // never null here.
        return tags.toArray(new ManagedObjectReference[tags.size()]);
    }

    private ManagedObjectReference[] findMoRefsWithTag(ManagedObjectReference tagRef) {
        return convert(getTagManager().queryAttachedObjects(tagRef));
    }

    /**
     * Null in gives null out; each URI is turned back into a managed object reference through its
     * string form.
     */
    private ManagedObjectReference[] convert(URI[] objectRefs) {
        if (objectRefs == null) {
            return null;
        }

        return Arrays.stream(objectRefs)
            .map(uri -> VmomiUtil.createMoRef(uri.toString()))
            .toArray(ManagedObjectReference[]::new);
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
        this.initialized = false;
    }
}
