package com.vmware.hms.db.entities;

import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Base type for all entity types. Intended to provide common persistence properties.
 *
 */
@MappedSuperclass
public abstract class BaseEntity {

    /**
     * Entity instance version ID. Setting the version is entrusted upon the JPA provider.
     */
    @Version
    private long internalJPAVersion;
}
