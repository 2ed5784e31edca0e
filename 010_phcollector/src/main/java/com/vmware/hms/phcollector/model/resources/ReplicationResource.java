/*
 * JPA entity vr_replication records one replication's settings together with string links to its
 * VM, vCenter, HMS server, HBR server and paired target vCenter. The constructor checks the
 * direction against the HBR link and then turns the enum arguments into their name strings. It
 * builds the id with createId, which callers can also use to rebuild the same key.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.PairingType;
import com.vmware.hms.phcollector.model.ReplicationDirection;
import com.vmware.hms.phcollector.model.ReplicationType;
import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_replication")
public class ReplicationResource {
  @Id
  @Column(name = "id")
  private String id;

  @Column(name = "protection_id")
  private String protectionId;

  @Relation
  @Column(name = "vm__fk")
  private String vmId;

  @Relation
  @Column(name = "vc__fk")
  private String vcUuid;

  @Relation
  @Column(name = "hms__fk")
  private String hmsServerUuid;

  @Relation
  @Column(name = "hbr__fk")
  // HBR can be null, this is ref can be nullable.
  private String hbrServerUuid;

  @Column(name = "direction")
  private String replicationDirection;

  @Column(name = "replication_type")
  private String type;

  @Column(name = "pairing_id")
  private String pairingId;

  @Column(name = "pairing_type")
  private String pairingType;

  @Relation
  @Column(name = "paired_target_vc__fk")
  private String pairedTargetVcId;

  @Column(name = "recovered_by")
  private String recoveredBy;

  /**
   * Primitive long, so the RPO is always a number and never null.
   */
  @Column(name = "rpo")
  private long rpoMinutes;

  @Column(name = "ds_type")
  private String datastoreType;

  @Column(name = "net_compression")
  private boolean networkCompressionEnabled;

  /**
   * This field, datasets and scaleOut are boxed so they may be null, while compression and
   * quiescing are primitives that always hold true or false.
   */
  @Column(name = "net_encryption")
  private Boolean lwdEncryptionEnabled;

  @Column(name = "datasets")
  private Boolean datasetsReplicationEnabled;

  @Column(name = "quiescing")
  private boolean quiescing;

  @Column(name = "mpit_slots")
  private int mpitSlots;

  @Column(name = "scale_out")
  private Boolean scaleOut;

  @SuppressWarnings("unused")
  @Deprecated
  public ReplicationResource() {
  }


  public ReplicationResource(String replicationId,
      String protectionId,
      ReplicationType type,
      ReplicationDirection direction,
      String datastoreType, PairingType pairingType,
      String pairingId,
      String pairedTargetVcId,
      String recoveredBy, long rpoMinutes,
      boolean networkCompressionEnabled,
      Boolean lwdEncryptionEnabled,
      Boolean datasetsReplicationEnabled,
      boolean quiescing,
      int mpitSlots, Boolean scaleOut,
      String hmsServerUuid, String vcUuid, String hbrServerUuid, String vmId) {

    // An incoming replication must name its HBR server, so a null, empty or whitespace-only uuid
    // throws before any field is set. Outgoing replications may leave it null, which is why
    // hbr__fk is nullable.
    if (direction == ReplicationDirection.INCOMING && (hbrServerUuid == null || hbrServerUuid.trim().isEmpty())) {
      throw new IllegalStateException(ReplicationDirection.INCOMING + " need HBR server");
    }

    // Uses createId so the key matches what callers compute from the same server uuid and
    // replication id.
    this.id = createId(hmsServerUuid, replicationId);
    this.protectionId = protectionId;
    this.hmsServerUuid = hmsServerUuid;
    this.vcUuid = vcUuid;
    // type, direction and pairingType must not be null, and each is stored as its constant name,
    // for example VC2VC.
    this.type = type.getCode();
    this.replicationDirection = direction.getCode();
    this.pairingId = pairingId;
    this.pairingType = pairingType.getCode();
    this.pairedTargetVcId = pairedTargetVcId;
    this.recoveredBy = recoveredBy;
    this.hbrServerUuid = hbrServerUuid;
    this.rpoMinutes = rpoMinutes;
    this.networkCompressionEnabled = networkCompressionEnabled;
    this.lwdEncryptionEnabled = lwdEncryptionEnabled;
    this.datasetsReplicationEnabled = datasetsReplicationEnabled;
    this.quiescing = quiescing;
    this.mpitSlots = mpitSlots;
    this.scaleOut = scaleOut;
    // Kept as given, with no enum conversion, so any string is accepted here.
    this.datastoreType = datastoreType;
    this.vmId = vmId;
  }

  public String getId() {
    return id;
  }

  public String getHmsServerUuid() {
    return hmsServerUuid;
  }

  public String getReplicationDirection() {
    return replicationDirection;
  }

  /**
   * Joins the two ids with "|", so "h1" and "r9" give "h1|r9". It is static so the key can be
   * computed without an instance.
   */
  public static String createId(String hmsServerUuid, String replicationId) {
    return hmsServerUuid + "|" + replicationId;
  }
}
