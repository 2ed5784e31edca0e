/*
 * Holds the fixed transfer and identity details of one group instance operation. Every value is
 * passed once to the package-private constructor, kept in a final field and only read back through
 * getters. An instance therefore never changes, and subclasses must sit in this package to call
 * that constructor.
 */
package com.vmware.hms.db.entities;

/**
 * Base class for Group Instance Entities. All the properties are immutable as we populate them
 * upon initialization of the object. In order to avoid users creating mutable objects with this
 * base class we have excluded the no-args (default) constructor.
 */
public abstract class BaseGroupInstanceEntity {

   /**
    * Instance id of the group operation.
    */
   private final String id;

   /**
    * Start time for this instance.
    */
   private final long startTime;

   /**
    * Number of bytes transferred.
    */
   private final long transferBytes;

   /**
    * Number of seconds spent transferring.
    */
   private final long transferSeconds;

   /**
    * Hbr Server instance id.
    */
   private final String hbrServerInstanceId;

   /**
    * Reference back to group operation.
    */
   private final String hmsGroupMoId;

   /**
    * Sequence number of this group instance operation.
    */
   private final long sequenceNumber;

   /**
    * Type of quiescing for this instance.
    */
   private final String quiescedType;

   /**
    * Parameter order differs from field order: hmsGroupMoId comes last, after sequenceNumber and
    * quiescedType, so callers passing several String arguments must follow this signature. No
    * argument is checked, so null ids are stored as given.
    */
   BaseGroupInstanceEntity(
           String id,
           long startTime,
           long transferBytes,
           long transferSeconds,
           String hbrServerInstanceId,
           long sequenceNumber,
           String quiescedType,
           String hmsGroupMoId
       ) {
      super();
      this.id = id; // instance id
      this.startTime = startTime;
      this.transferBytes = transferBytes;
      this.transferSeconds = transferSeconds;
      this.hbrServerInstanceId = hbrServerInstanceId;
      this.sequenceNumber = sequenceNumber;
      this.quiescedType = quiescedType;
      this.hmsGroupMoId = hmsGroupMoId;
   }

   public String getId() {
      return id;
   }

   public long getStartTime() {
      return startTime;
   }

   public long getTransferBytes() {
      return transferBytes;
   }

   /**
    * Seconds spent transferring, paired with getTransferBytes; any rate derived from the two has
    * to cope with zero seconds.
    */
   public long getTransferSeconds() {
      return transferSeconds;
   }

   public String getHbrServerInstanceId() {
      return hbrServerInstanceId;
   }

   public String getHmsGroupMoId() {
      return hmsGroupMoId;
   }

   public long getSequenceNumber() {
      return sequenceNumber;
   }

   public String getQuiescedType() {
      return quiescedType;
   }
}
