/*
 * Marks a group instance as primary-side: it adds no fields or behaviour to
 * BaseGroupInstanceEntity, and its only constructor passes every argument unchanged, in order, to
 * the base constructor.
 */
package com.vmware.hms.db.entities;

public class PrimaryGroupInstanceEntity extends BaseGroupInstanceEntity
{
   public PrimaryGroupInstanceEntity(final String id, final long startTime, final long transferBytes,
                                     final long transferSeconds, final String hbrServerInstanceId,
                                     final long sequenceNumber, final String quiescedType,
                                     final String hmsGroupMoId)
   {
      super(id, startTime, transferBytes, transferSeconds,
         hbrServerInstanceId, sequenceNumber, quiescedType, hmsGroupMoId);
   }
}
