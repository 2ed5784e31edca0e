/*
 * A mapped superclass for entities whose primary key is a managed object value string of up to 512
 * characters. Identity, hashing and toString all depend on that key alone.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class ManagedObjectEntity extends BaseEntity {

    @Id
    @Column(nullable = false, length=512)
    private String moValue;

    public void setMoValue(String moValue) {
        this.moValue = moValue;
    }

    public String getMoValue() {
        return moValue;
    }

    @Override
    public String toString() {
        StringBuilder objString = new StringBuilder(280);

        objString.append(this.getClass().getName());
        objString.append(": MoId = " + getMoValue());

        return objString.toString();
    }

    @Override
    public int hashCode() {
        // Hashes only the key, so entities that are equal under equals below hash alike; a null
        // key hashes to 0.
        return moValue == null ? 0 : moValue.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // Objects of the same class must have the same primary key to be
        // considered equal.
        if (getClass().isInstance(o)) {
            // o may be this class or any subclass of it, and two null keys count as equal.
            String otherMoValue = ((ManagedObjectEntity) o).moValue;

            if (moValue == null) {
                return otherMoValue == null;
            } else {
                return moValue.equals(otherMoValue);
            }
        } else {
            return false;
        }
    }
}
