/*
 * Concrete table for change records, filled from a ChangeRecord through the base constructor and
 * indexed on kind with moRefValue and on timeStamp for lookups.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.updates.ChangeRecord;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Represents a change record.
 */
@Entity
@Table(indexes = {
   @Index(name = "Idx_ChRcd_Kind_MoRef_Tstmp",
      columnList = "kind, moRefValue"),
   @Index(name = "Idx_ChRcd_Timestamp", columnList = "timeStamp")
})
public class ChangeRecordEntity extends ChangeRecordBaseEntity {

   // Assigned by the JPA provider, so it is null until the entity is persisted.
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private Long id;

   /**
    * Constructor.
    */
   public ChangeRecordEntity() {
   }

   /**
    * Constructor.
    *
    * @param changeRecord
    *           change record used to fill the entity
    */
   public ChangeRecordEntity(ChangeRecord changeRecord) {
      super(changeRecord);
   }

   public Long getId() {
      return id;
   }
}
