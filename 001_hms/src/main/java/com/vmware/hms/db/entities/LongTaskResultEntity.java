/*
 * A task result entity that holds a single Long value, which may be null; the no-argument
 * constructor leaves it null.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Entity;

@Entity
public class LongTaskResultEntity extends HmsTaskResultEntity {

    private Long result;

    public LongTaskResultEntity() {
    }

    public LongTaskResultEntity(Long result) {
        this.result = result;
    }

    @Override
    public Long getResult() {
        return this.result;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(280);
        buf.append(LongTaskResultEntity.class.getSimpleName());
        buf.append("[");
        // A null result prints as "result: null", while 42 gives LongTaskResultEntity[result: 42].
        buf.append("result: ").append(result);
        buf.append("]");
        return buf.toString();
    }
}
