/*
 * Stores one network mapping row for a peer: a source network id together with the ids to use on
 * recovery and on test recovery. Rows are looked up by peerId through the Idx_NetMapPeerId index.
 * No uniqueness is declared, so the same source network can appear in more than one row for a
 * peer.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(indexes = {
        @Index(name = "Idx_NetMapPeerId", columnList = "peerid")
       })
public class NetworkMappingEntity {

    // TABLE generation takes ids from a key table managed by the provider, not from a database
    // sequence or identity column.
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private int                     dbId;

    private String                  peerId;

    private String                  sourceNetworkId;

    private String                  targetRecoveryNetworkId;

    private String                  targetTestRecoveryNetworkId;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getPeerId() {
        return peerId;
    }

    // The parameter is named pairingId, but it is stored as peerId, which is the column the index
    // covers.
    public void setPeerId(String pairingId) {
        this.peerId = pairingId;
    }

    public String getSourceNetworkId() {
        return sourceNetworkId;
    }

    public void setSourceNetworkId(String sourceNetworkId) {
        this.sourceNetworkId = sourceNetworkId;
    }

    public String getTargetRecoveryNetworkId() {
        return targetRecoveryNetworkId;
    }

    public void setTargetRecoveryNetworkId(String targetRecoveryNetworkId) {
        this.targetRecoveryNetworkId = targetRecoveryNetworkId;
    }

    public String getTargetTestRecoveryNetworkId() {
        return targetTestRecoveryNetworkId;
    }

    public void setTargetTestRecoveryNetworkId(String targetTestRecoveryNetworkId) {
        this.targetTestRecoveryNetworkId = targetTestRecoveryNetworkId;
    }

}
