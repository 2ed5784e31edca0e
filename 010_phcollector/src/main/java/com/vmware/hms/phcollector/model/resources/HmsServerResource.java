/*
 * JPA entity vr_hmsserver records one HMS server: its build, version, database kind, vCenter uuid
 * and version, and ESX virtual NIC counts. The enum passed for the database kind is turned into
 * its name string when the entity is built, so the stored row holds only plain values.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.HmsServerDbType;
import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_hmsserver")
public class HmsServerResource {
  /**
   * Marker build value of -1 for callers that cannot find a build, and nothing in this class sets
   * it itself.
   */
  public static final Long BUILD_UNKNOWN = -1L;
  @Id
  @Column(name = "id")
  private String id;

  @Column(name = "build")
  private Long build;

  @Column(name = "version")
  private String version;

  /**
   * Stored as the enum constant's name, so the column holds pgsql, SQLServer or Oracle exactly as
   * written.
   */
  @Column(name= "db_type")
  private String dbType;

  @Column(name= "vc_version")
  private String vcVersion;
  @Column(name = "esx_virtual_nics")
  private Integer esxVirtualNics;

  @Column(name = "esx_virtual_nics_for_lwd")
  private Integer esxVirtualNicsForLwd;

  @Column(name = "esx_virtual_nics_for_nfc")
  private Integer esxVirtualNicsForNfc;

  @Relation
  @Column(name = "vc__fk")
  private String vcUuid;
  
  @SuppressWarnings("unused")
  @Deprecated
  public HmsServerResource() {
  }

  public HmsServerResource(String id, Long build, String version, HmsServerDbType dbType, String vcUuid,
      String vcVersion, Integer esxVirtualNics, 
      Integer esxVirtualNicsForLwd, Integer esxVirtualNicsForNfc) {
    this.id = id;
    this.build = build;
    this.version = version;
    this.vcUuid = vcUuid;
    this.esxVirtualNics = esxVirtualNics;
    this.esxVirtualNicsForLwd = esxVirtualNicsForLwd;
    this.esxVirtualNicsForNfc = esxVirtualNicsForNfc;
    // dbType must not be null because getCode is called on it, and a null throws
    // NullPointerException before vcVersion is set.
    this.dbType = dbType.getCode();
    this.vcVersion = vcVersion;
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  public String getVcUuid() {
    return vcUuid;
  }

  public String getVcVersion() {
    return vcVersion;
  }
}
