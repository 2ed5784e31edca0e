/*
 * Persists a peer site's host, identified by the pair hmsUuid and hostId, together with its PEM
 * certificate and a version supplied by the caller. update, markRemoved and resurrect each apply a
 * change only when the incoming version is strictly newer, and return whether they did, so
 * replayed or out-of-order changes are dropped. Removal is a soft mark, a timestamp, that keeps
 * the row and its version in place so later stale changes are still rejected; resurrect clears it.
 * getLockKey derives a lock key for one host from the two key parts.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Version;

import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a host that belongs to a peer site.
 */
@Entity
@IdClass(PeerSiteHostEntity.PK.class)
public class PeerSiteHostEntity {

    private static final Logger LOG                        = LoggerFactory.getLogger(PeerSiteHostEntity.class);

    /**
     * These are public so that other code can refer to the columns by name; hmsUuid keeps its
     * field name as its column name.
     */
    public static final String  HMS_UUID_COLUMN            = "hmsUuid";
    public static final String  REMOVED_TIMESTAMP_COLUMN   = "removedTimestamp";

    @Id
    @Column(name = HMS_UUID_COLUMN)
    private String              hmsUuid;

    @Id
    private String              hostId;

    /**
     * The provider manages this optimistic-lock counter itself. It is separate from version below,
     * which callers set and which this class compares.
     */
    @Version
    private long                jpaVersion;

    /**
     * Represents the host's digital certificate in the PEM format.
     */
    @Type(type = "org.hibernate.type.TextType")
    private String              pemCertificate;

    /**
     * Represents the version of this element. Changes carrying a version that
     * is not newer than this one are ignored.
     */
    private long                version;

    /**
     * Used to mark the host as removed.
     */
    @Column(nullable = true, name = REMOVED_TIMESTAMP_COLUMN)
    private Long                removedTimestamp;

    @Deprecated
    public PeerSiteHostEntity() {
        // Used by JPA
    }

    /**
     * A new host starts as not removed, because removedTimestamp stays null.
     */
    public PeerSiteHostEntity(String hmsUuid, String hostId, long version, String pemCertificate) {
        this.hmsUuid = hmsUuid;
        this.hostId = hostId;
        this.version = version;
        this.pemCertificate = pemCertificate;
    }

    public boolean update(long version, String pemCertificate) {
        // Only a strictly greater version is applied. With stored version 5, update(5, ...)
        // returns false and changes nothing, while update(6, ...) stores 6 and the new
        // certificate. The removed mark is not checked here, so a removed host stays marked.
        if (this.version < version) {
            LOG.debug("updatePeerSiteHost " + hmsUuid + ":" + hostId + ": update from version " + this.version + " to version " + version);
            this.version = version;
            this.pemCertificate = pemCertificate;
            return true;
        } else {
            LOG.debug("updatePeerSiteHost " + hmsUuid + ":" + hostId + ": skip update from version " + this.version + " to version " + version);
            return false;
        }
    }

    public boolean isRemoved() {
        if (removedTimestamp != null) {
            return true;
        }
        return false;
    }

    public boolean markRemoved(long version) {
        // Follows the same version rule as update. On success, the current wall-clock time in
        // milliseconds becomes the removal mark, and the certificate is kept.
        if (this.version < version) {
            LOG.debug("removePeerSiteHost " + hmsUuid + ":" + hostId + " markRemoved");
            this.version = version;
            removedTimestamp = System.currentTimeMillis();
            return true;
        } else {
            LOG.debug("removePeerSiteHost " + hmsUuid + ":" + hostId + " skip to markRemoved from version " + this.version + " to version " +
                    version);
            return false;
        }
    }

    public boolean resurrect(long version, String pemCertificate) {
        // Calling this on a host that is not removed throws rather than being skipped. For a
        // removed host, an older or equal version returns false without logging.
        if (!isRemoved()) {
            throw new IllegalStateException(this + " is not marked 'removed'.");
        }
        if (this.version < version) {
            LOG.debug("Update received for {}:{}. Resurrecting...", hmsUuid, hostId);
            this.version = version;
            this.removedTimestamp = null;
            this.pemCertificate = pemCertificate;
            return true;
        }
        return false;
    }

    public String getLockKey() {
        return getLockKey(hmsUuid, hostId);

    }

    public static String getLockKey(String hmsUuid, String hostId) {
        // For hmsUuid "a" and hostId "h1" the key is "PeerSiteHostEntity-a-h1".
        return PeerSiteHostEntity.class.getSimpleName() + "-" + hmsUuid + "-" + hostId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHmsUuid() {
        return hmsUuid;
    }

    public String getPemCertificate() {
        return pemCertificate;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // The string includes the full PEM text, so it can be long.
        return PeerSiteHostEntity.class.getSimpleName() + "["
                + "hmsUuid=" + hmsUuid + "; "
                + "hostId=" + hostId + "; "
                + "pemCertificate=" + pemCertificate + "; "
                + "version=" + version + "; "
                + "removedTimestamp=" + removedTimestamp
                + ']';
    }

    /**
     * Composite primary key of PeerSiteHostEntity.
     */
    public static class PK implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Maps to the PeerSiteHostEntity.HMS_UUID_COLUMN, i.e. `hmsUuid`.
         */
        private String            hmsUuid;

        private String            hostId;

        @Deprecated
        public PK() {
            // Used by JPA
        }

        public PK(String hmsUuid, String hostId) {
            this.hmsUuid = hmsUuid;
            this.hostId = hostId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            PK pk = (PK) o;

            if (!hmsUuid.equals(pk.hmsUuid))
                return false;
            return hostId.equals(pk.hostId);

        }

        @Override
        public int hashCode() {
            // Combines the two parts with the usual multiplier of 31, consistent with equals
            // comparing both.
            int result = hmsUuid.hashCode();
            result = 31 * result + hostId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return PK.class.getSimpleName() + "["
                    + "hmsUuid: " + hmsUuid + "; "
                    + "hostId: " + hostId
                    + ']';
        }
    }
}
