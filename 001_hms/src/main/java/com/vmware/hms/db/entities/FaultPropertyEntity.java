/*
 * Persists one named, typed property of a fault whose value is itself a fault. The fault_entityid
 * column indexed here is the join column declared by FaultEntity's faultProperties mapping, and
 * setName and setType are inherited.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(indexes = { @Index(name = "Idx_FaultProperty_Value", columnList = "faultvalue_entityid"),
                   @Index(name = "Idx_Fault_FaultProperties", columnList = "fault_entityid") })
public class FaultPropertyEntity extends BasePropertyEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private int entityId;
   // Cascade ALL saves and deletes the nested fault together with this property; FaultEntity sets
   // this to null when the source property has no value.
   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn(foreignKey = @ForeignKey(name="FK_FaultProperty_Value"))
   private FaultEntity faultValue;

   public int getEntityId() {
      return this.entityId;
   }

   public FaultEntity getFaultValue() {
      return this.faultValue;
   }

   public void setFaultValue(FaultEntity faultValue) {
      this.faultValue = faultValue;
   }
}
