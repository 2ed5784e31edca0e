/*
 * Stores a ChangeRecord as flat database columns shared by concrete change record entities, and
 * rebuilds it on demand. The ChangeRecord constructor splits the record by whether it is a
 * collection change. It writes the enum name into kind and, for collection changes only, the
 * parent MoRef and property. getChangeRecord reverses that split using the same flag. Equality
 * walks the persisted fields in order and stops at the first mismatch.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.updates.ChangeRecord;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Objects;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

/**
 * Base entity type for ChangeRecord.
 */
@MappedSuperclass
public abstract class ChangeRecordBaseEntity extends BaseEntity {
   /**
    * The time that the record was created.
    */
   @Column(nullable = false)
   protected Calendar timeStamp;

   /**
    * The MoRef that this change record refers to.
    */
   @Embedded
   @AttributeOverride(
      name = "moRefValue", column = @Column(nullable = false, length = 64))
   protected MoRefEmbeddable moRef;

   /**
    * Kind of the ChangeType this item represents.
    */
   @Column(nullable = false, length = 32)
   protected String kind;

   /**
    * Boolean that indicates whether or not this represent an object type change or a collection
    * type change.
    */
   @Column(nullable = false)
   protected boolean isCollectionChange;

   /**
    * If this item represents a collection change, this is the parentMoRef for the collection.
    */
   @Embedded
   @AttributeOverrides({
      // The renamed columns keep the collection parent's value, type and server GUID apart from
      // the columns of moRef, which is embedded in the same table from the same type.
      @AttributeOverride(
         name = "moRefValue", column = @Column(
            name = "collectionMoRefValue", length = 64)),
      @AttributeOverride(name = "moRefType", column = @Column(
         name = "collectionMoRefType", length = 64)),
      @AttributeOverride(name = "moRefServerGuid", column = @Column(
         name = "collectionMoRefServerGuid", length = 64)),
   })
   protected MoRefEmbeddable collectionMoRef;

   /**
    * Denotes the property within the parent where this collection change happened.
    */
   @Column
   protected String collectionProperty;

   /**
    * Default constructor.
    */
   public ChangeRecordBaseEntity() {
   }

   /**
    * Constructor.
    *
    * @param changeRecord
    *           the change record
    */

   protected ChangeRecordBaseEntity(ChangeRecord changeRecord) {
      super();
      // The time stamp is the moment this entity is built, not a value taken from the change
      // record, so two entities made from the same record at different times are not equal.
      this.timeStamp = Calendar.getInstance();

      moRef = new MoRefEmbeddable();
      moRef.setMoRef(changeRecord.getMoRef());

      // Collection changes take their kind from the collection change type and fill
      // collectionMoRef and collectionProperty. Object changes leave both null, which the null
      // handling in the equality helpers allows for.
      if (changeRecord.isCollectionChange()) {
         kind = changeRecord.getCollectionChangeType().toString();
         this.isCollectionChange = true;
         collectionMoRef = new MoRefEmbeddable();
         collectionMoRef.setMoRef(changeRecord.getCollectionParentMoRef());
         this.collectionProperty = changeRecord.getCollectionProperty();
      } else {
         kind = changeRecord.getObjectChangeType().toString();
         this.isCollectionChange = false;
      }
   }

   /**
    * Create and return a ChangeRecord from this persisted one.
    *
    * @return
    *       Returns the changeRecord
    */
   public ChangeRecord getChangeRecord() {
      // The flag chooses which enum parses kind, so kind must hold a constant name of that enum as
      // the constructor wrote it; an unknown name makes valueOf throw IllegalArgumentException.
      ChangeRecord result = null;
      if (this.isCollectionChange()) {
         result = new ChangeRecord(getMoRef(),
               ChangeRecord.CollectionChangeType.valueOf(getKind()), getCollectionMoRef(),
               getCollectionProperty());
      } else {
         result = new ChangeRecord(getMoRef(), ChangeRecord.ChangeType.valueOf(getKind()));
      }
      return result;
   }

   public Calendar getTimeStamp() {
      return timeStamp;
   }

   public ManagedObjectReference getMoRef() {
      return moRef.getMoRef();
   }

   public String getKind() {
      return kind;
   }

   public boolean isCollectionChange() {
      return isCollectionChange;
   }

   public String getCollectionProperty() {
      return collectionProperty;
   }

   /**
    * Only usable for collection changes, since collectionMoRef is set only on that path.
    */
   public ManagedObjectReference getCollectionMoRef() {
      return collectionMoRef.getMoRef();
   }

   @Override
   public int hashCode() {
      return Objects
            .hash(timeStamp, moRef, kind, isCollectionChange, collectionMoRef, collectionProperty);
   }

   @Override
   public boolean equals(Object obj) {
      boolean result = false;
      if (obj == null) {
         result = false;
      } else if (this == obj) {
         result = true;
      } else if (!(obj instanceof ChangeRecordBaseEntity)) {
         result = false;
      } else {
         ChangeRecordBaseEntity rhs = (ChangeRecordBaseEntity) obj;
         // Both arguments have the static type ChangeRecordBaseEntity, so this call resolves to
         // the field-by-field overload below, not the Object one.
         result = equals(this, rhs);
      }
      return result;
   }

   /**
    * Null-safe comparison: two nulls are equal, exactly one null is unequal, and otherwise the
    * left value's equals decides.
    */
   private static boolean equals(Object lhs, Object rhs) {
      boolean result = false;
      if (lhs == null && rhs == null) {
         result = true;
      } else if (lhs != null && rhs == null) {
         result = false;
      } else if (lhs == null && rhs != null) {
         result = false;
      } else if (lhs == rhs) {
         result = true;
      } else {
         result = lhs.equals(rhs);
      }
      return result;
   }

   /**
    * Compares the wrapped references by value, then type, then server GUID, each through the
    * null-safe Object helper, and stops at the first difference.
    */
   private static boolean equals(MoRefEmbeddable lhs, MoRefEmbeddable rhs) {
      // Non-collection changes carry no collection MoRef
      if (lhs == null || rhs == null) {
         return lhs == rhs;
      }
      boolean success = equals(lhs.getMoRef().getValue(), rhs.getMoRef().getValue());
      if (success) {
         success = success && equals(lhs.getMoRef().getType(), rhs.getMoRef().getType());
      }
      if (success) {
         success = success
               && equals(lhs.getMoRef().getServerGuid(), rhs.getMoRef().getServerGuid());
      }
      return success;
   }

   private static boolean equals(ChangeRecordBaseEntity lhs, ChangeRecordBaseEntity rhs) {
      boolean success = false;
      // Needs timeStamp to be set, which the constructor and the non-null column provide. Calendar
      // equality also compares calendar settings, not just the instant.
      success = lhs.timeStamp.equals(rhs.timeStamp);

      if (success) {
         success = success && equals(lhs.moRef, rhs.moRef);
      }

      if (success) {
         success = success && equals(lhs.kind, rhs.kind);
      }

      if (success) {
         // The booleans are boxed here, so the Object helper compares them.
         success = success && equals(lhs.isCollectionChange, rhs.isCollectionChange);
      }

      if (success) {
         success = success && equals(lhs.collectionMoRef, rhs.collectionMoRef);
      }

      if (success) {
         success = success && equals(lhs.collectionProperty, rhs.collectionProperty);
      }

      return success;

   }

}
