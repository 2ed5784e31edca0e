/*
 * Holds a target object's type and managed-object id as a value pair. Equality and hash use both
 * fields, so equal requests merge in sets and map keys.
 */
package com.vmware.hms.db.entities;

import java.util.Objects;

public class IssueCalcRequest {

   private String targetObjectType;

   private String targetObjectMoId;


   public String getTargetObjectType() {
      return targetObjectType;
   }

   public void setTargetObjectType(String targetObjectType) {
      this.targetObjectType = targetObjectType;
   }

   public String getTargetObjectMoId() {
      return targetObjectMoId;
   }

   public void setTargetObjectMoId(String targetObjectMoId) {
      this.targetObjectMoId = targetObjectMoId;
   }


   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      // Compares exact classes, so an instance of a subclass is never equal to an
      // IssueCalcRequest.
      if (o == null || getClass() != o.getClass())
         return false;

      IssueCalcRequest that = (IssueCalcRequest) o;

      if (Objects.equals(targetObjectType, that.targetObjectType) &&
             Objects.equals(targetObjectMoId, that.targetObjectMoId)) {
         return true;
      }
      return false;

   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, with nulls allowed.
      return Objects.hash(targetObjectType, targetObjectMoId);
   }

}
