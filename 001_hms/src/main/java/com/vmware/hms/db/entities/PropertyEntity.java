/*
 * Persists one named, typed property of a fault whose value is a plain value, kept as text. The
 * fault_entityid column indexed here is the join column declared by FaultEntity's properties
 * mapping.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(indexes = { @Index(name = "Idx_Fault_Properties", columnList = "fault_entityid") })
public class PropertyEntity extends BasePropertyEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   private static final int MAX_VALUE_LENGTH = 2000;

   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private int entityId;

   @Column(length = MAX_VALUE_LENGTH)
   private String value;

   public int getEntityId() {
      return this.entityId;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
