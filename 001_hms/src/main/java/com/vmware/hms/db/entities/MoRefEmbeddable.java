/*
 * An embeddable that stores a ManagedObjectReference as three columns of up to 64 characters each:
 * type, value and server GUID. setMoRef splits a reference into those columns, and getMoRef builds
 * a new MoRef from them on every call.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class MoRefEmbeddable {

    @Column(length=64)
    private String moRefValue;

    @Column(length=64)
    private String moRefType;

    @Column(length=64)
    private String moRefServerGuid;

    public ManagedObjectReference getMoRef() {
        // The value column alone decides whether a reference exists: a null value returns null
        // even when the type or GUID is set.
        if (moRefValue == null) {
            return null;
        }
        return new MoRef(moRefType, moRefValue, moRefServerGuid);
    }

    public void setMoRef(ManagedObjectReference moRef) {
        // A null reference clears all three columns, and getMoRef then returns null.
        if (moRef == null) {
            moRefType = null;
            moRefValue = null;
            moRefServerGuid = null;
            return;
        }
        this.moRefType = moRef.getType();
        this.moRefValue = moRef.getValue();
        this.moRefServerGuid = moRef.getServerGuid();
    }

    @Override
    public String toString() {
        StringBuilder objString = new StringBuilder(280);
        objString.append("(");
        objString.append("moRefType = " + this.moRefType);
        objString.append(", moRefValue = " + this.moRefValue);
        objString.append(", moRefServerGuid = " + this.moRefServerGuid);
        objString.append(")");
        return objString.toString();
    }
}
