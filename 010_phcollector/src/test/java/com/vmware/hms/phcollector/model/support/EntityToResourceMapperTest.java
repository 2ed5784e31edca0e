/*
 * Checks how EntityToResourceMapper turns annotated objects into phone-home resources. The
 * replication server resource covers the normal path. Small nested classes each break one mapping
 * rule and must be rejected with IllegalArgumentException.
 */
package com.vmware.hms.phcollector.model.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.phcollector.model.resources.HbrServerResource;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.junit.jupiter.api.Test;

class EntityToResourceMapperTest {

   /**
    * Has an id and a relation column but no plain attribute column, so it trips the
    * at-least-one-attribute rule.
    */
   @Entity(name = "only_relation")
   static class OnlyRelation {
      @Id
      private String id = "x";
      @Relation
      @Column(name = "peer__fk")
      private String peer = "p";
   }

   /**
    * A Date column is a type the mapper refuses.
    */
   @Entity(name = "with_date")
   static class WithDate {
      @Column(name = "created")
      private Date created = new Date();
   }

   static class NotAnEntity {
      @Column(name = "a")
      private String a = "a";
   }

   @Entity(name = "two_ids")
   static class TwoIds {
      @Id
      private String a = "a";
      @Id
      private String b = "b";
      @Column(name = "c")
      private int c = 1;
   }

   @Test
   void replicationServerBecomesResourceWithIdAttributesAndLink() {
      Resource r = EntityToResourceMapper.toResource(new HbrServerResource("hbr-1", "9.0.1", 42L, "hms-uuid"));

      assertEquals("vr_hbrserver", r.getType());
      assertEquals("hbr-1", r.getId());
      // Only version and build become attributes; the HMS uuid is carried as the hms__fk relation
      // instead.
      assertEquals(2, r.getAttributes().length);
      assertEquals("9.0.1", r.getAttribute("version").getValue());
      assertEquals(42L, r.getAttribute("build").getValue());
      assertEquals(1, r.getRelations().length);
      assertEquals("hms__fk", r.getRelations()[0].getName());
      assertEquals("hms-uuid", r.getRelations()[0].getResourceId());
   }

   @Test
   void blankRelationIsLeftOutButNullAttributeIsKept() {
      // A whitespace-only relation id drops the relation, while a null version stays as an
      // attribute with a null value.
      Resource r = EntityToResourceMapper.toResource(new HbrServerResource("hbr-1", null, 1L, " "));

      assertEquals(0, r.getRelations().length);
      assertNull(r.getAttribute("version").getValue());
   }

   @Test
   void resourceNeedsAtLeastOneAttribute() {
      assertThrows(IllegalArgumentException.class, () -> EntityToResourceMapper.toResource(new OnlyRelation()));
   }

   @Test
   void unsupportedColumnTypeIsRejected() {
      assertThrows(IllegalArgumentException.class, () -> EntityToResourceMapper.toResource(new WithDate()));
   }

   @Test
   void classWithoutEntityNameIsRejected() {
      assertThrows(IllegalArgumentException.class, () -> EntityToResourceMapper.toResource(new NotAnEntity()));
   }

   @Test
   void secondIdIsRejected() {
      assertThrows(IllegalArgumentException.class, () -> EntityToResourceMapper.toResource(new TwoIds()));
   }
}
