/*
 * A task result entity whose result is a managed object reference held in an embedded
 * MoRefEmbeddable. setResult always replaces that embeddable, and after setResult(null) getResult
 * returns null.
 */
package com.vmware.hms.db.entities;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import javax.persistence.Embedded;
import javax.persistence.Entity;

@Entity
public class MoRefHmsTaskResultEntity extends HmsTaskResultEntity {

    @Embedded
    MoRefEmbeddable result;

    @Override
    public ManagedObjectReference getResult() {
        return result == null ? null : result.getMoRef();
    }

    public void setResult(ManagedObjectReference result) {
        this.result = new MoRefEmbeddable();
        this.result.setMoRef(result);
    }

    @Override
    public String toString() {
        return String.valueOf(result);
    }
}
