/*
 * JPA entity vr_hbrserver records one replication server's id, build and version. It links to its
 * HMS server through a plain uuid string rather than an object reference.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_hbrserver")
public class HbrServerResource {

    @Id
    private String id;

    @Column(name = "build")
    private Long build;

    @Column(name = "version")
    private String version;

    @Relation
    @Column(name = "hms__fk")
    private String hmsServerUuid;

    /**
     * JPA needs a no-argument constructor to create instances when it loads rows, and application
     * code uses the four-argument one.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public HbrServerResource() {
    }

    /**
     * Version comes before build here, unlike the field order, and the String and Long types keep
     * the two from being swapped.
     */
    public HbrServerResource(String id, String version, Long build, String hmsServerUuid) {
        this.id = id;
        this.build = build;
        this.version = version;
        this.hmsServerUuid = hmsServerUuid;
    }

    public String getId() {
        return id;
    }

    public String getHmsServerUuid() {
        return hmsServerUuid;
    }
}
