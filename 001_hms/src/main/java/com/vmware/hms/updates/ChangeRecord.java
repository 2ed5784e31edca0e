/*
 * Immutable value describing one change, in one of two shapes chosen by the constructor used. The
 * object shape fills moRef and objectChangeType and leaves the three collection fields null. The
 * collection shape fills moRef, collectionChangeType, the owning object and its property, and
 * leaves objectChangeType null. isCollectionChange tells readers which getters hold data. Monitors
 * build these records and pass them to a recorder.
 */
package com.vmware.hms.updates;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Entity for capturing various events happening in the system.
 * <p/>
 * An object change carries a {@link ChangeType} ({@link ChangeType#create},
 * {@link ChangeType#update} or {@link ChangeType#remove}).
 * <p/>
 * A collection change carries a {@link CollectionChangeType} ({@link CollectionChangeType#enter}
 * or {@link CollectionChangeType#leave}) together with the collection owner and the
 * owner's property holding the collection.
 * 
 */
public class ChangeRecord {
    /**
     * The constants are lower-case, so name() and toString print them exactly as written here.
     */
    public enum CollectionChangeType {
        enter,
        leave,
    }

    public enum ChangeType {
        create,
        update,
        remove
    }

    /**
     * False from the object constructor and true from the collection constructor. Neither
     * constructor rejects null arguments, so this flag, not a null check on the change types, is
     * how to tell the two shapes apart.
     */
    protected final boolean isCollectionChange;
    protected final ManagedObjectReference moRef;
    protected final ChangeType objectChangeType;
    protected final CollectionChangeType collectionChangeType;
    protected final ManagedObjectReference collectionParentMoRef;
    protected final String collectionProperty;

    /**
     * Generates a new object type of change.
     * 
     * @param moRef changed VMODL object
     * @param changeType type of change (create, update or remove)
     */
    public ChangeRecord(ManagedObjectReference moRef,
                        ChangeType changeType) {
        this.isCollectionChange = false;
        this.moRef = moRef;
        this.objectChangeType = changeType;

        // These stay null for object changes, so callers must check isCollectionChange before
        // reading the collection getters.
        this.collectionChangeType = null;
        this.collectionParentMoRef = null;
        this.collectionProperty = null;
    }

    /**
     * Generates a new collection type of change.
     * 
     * @param moRef changed VMODL object
     * @param changeType type of change (enter or leave)
     * @param collectionOwner collection container moRef
     * @param collectionProperty collection container's property changed
     */
    public ChangeRecord(ManagedObjectReference moRef,
                        CollectionChangeType changeType,
                        ManagedObjectReference collectionOwner,
                        String collectionProperty) {
        this.isCollectionChange = true;
        this.moRef = moRef;
        // Null for collection changes, so getObjectChangeType returns null for them.
        this.objectChangeType = null;

        this.collectionChangeType = changeType;
        this.collectionParentMoRef = collectionOwner;
        this.collectionProperty = collectionProperty;
    }

    public boolean isCollectionChange() {
        return isCollectionChange;
    }

    public ManagedObjectReference getMoRef() {
        return moRef;
    }

    public ChangeType getObjectChangeType() {
        return objectChangeType;
    }

    public CollectionChangeType getCollectionChangeType() {
        return collectionChangeType;
    }

    public ManagedObjectReference getCollectionParentMoRef() {
        return collectionParentMoRef;
    }

    public String getCollectionProperty() {
        return collectionProperty;
    }

    @Override
    public String toString() {
        // An object update prints "ChangeRecord[isCollectionChange: false; moRef: ...;
        // objectChangeType: update; collectionChangeType: null; collectionParentMoRef: null;
        // collectionProperty: null]". getSimpleName gives a subclass's own name when the record is
        // a subclass instance.
        return this.getClass().getSimpleName() + "[" +
                "isCollectionChange: " + isCollectionChange +
                "; moRef: " + moRef +
                "; objectChangeType: " + objectChangeType +
                "; collectionChangeType: " + collectionChangeType +
                "; collectionParentMoRef: " + collectionParentMoRef +
                "; collectionProperty: " + collectionProperty +
                "]";
    }

}
