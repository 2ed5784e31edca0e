/*
 * JPA subclass of RetentionPolicyTierEntity that adds no state of its own. Its annotations set the
 * entity name, an index on the group_movalue column and the named foreign key that joins it to the
 * parent tier row.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.Entity;

@Entity(name = "GroupRetPolicyTierEntity")
@javax.persistence.Table(indexes = @javax.persistence.Index(name = "Idx_GroupRet_Group_MoValue", columnList = "group_movalue"))
@javax.persistence.PrimaryKeyJoinColumn(foreignKey = @javax.persistence.ForeignKey(name = "FK_GroupRet_RetPolicyTier"))
public class GroupRetentionPolicyTierEntity extends RetentionPolicyTierEntity implements Serializable {
   private static final long serialVersionUID = 1L;

}
