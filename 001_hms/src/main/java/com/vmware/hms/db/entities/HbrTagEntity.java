/*
 * Stores one tag string (up to 512 characters) attached to a replication server, indexed by that
 * server's column. Equality and hash use only the tag text, so tags with the same text on
 * different servers count as equal, and a set keeps one of them.
 */
package com.vmware.hms.db.entities;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(indexes = { @Index(name = "Idx_HbrTag_HbrServer", columnList = "hbrserver_movalue") })
public class HbrTagEntity extends BaseEntity {

    @Id
    @GeneratedValue
    private Integer identification;

    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_HbrTag_HbrServer"))
    private HbrServerEntity hbrServer;

    @Column(length = 512)
    private String hbrTag;

    /**
     * Unique identification
     *
     * @return identification
     */
    public int getIdentification() {
        // Unboxes the generated Integer. Before the entity has been given an id, this throws
        // NullPointerException.
        return identification;
    }

    /**
     * @return the hbrServer
     */
    public HbrServerEntity getHbrServer() {
        return hbrServer;
    }

    /**
     * @param hbrServer the hbrServer to set
     */
    public void setHbrServer(HbrServerEntity hbrServer) {
        this.hbrServer = hbrServer;
    }

    /**
     * @return the hbrTag
     */
    public String getHbrTag() {
        return hbrTag;
    }

    /**
     * @param hbrTag the hbrTag to set
     */
    public void setHbrTag(String hbrTag) {
        this.hbrTag = hbrTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof HbrTagEntity)) {
            return false;
        }

        HbrTagEntity other = (HbrTagEntity)o;
        // The id and the server are ignored. Two tags whose text is null are equal.
        return Objects.equals(hbrTag, other.hbrTag);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null tag hashes to 0, and otherwise the string hash is used.
        return hbrTag != null ? hbrTag.hashCode() : 0;
    }

}
