/*
 * Maps a host seen by an HBR server to a database row, keyed by an embedded composite Id made of
 * the host moId plus the owning HbrServerEntity. Equality and hashing go through that Id, which
 * compares servers by their moValue rather than by object identity, so separately loaded copies of
 * the same server and host match. The entity can also link to the vCenter HostEntity and carries a
 * pending-enable flag. It builds a managed object reference for the host from its moId.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Host;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;

/**
 * A host known to an HBR server, identified by its moId and the owning HBR server.
 */
@javax.persistence.Entity
@javax.persistence.Table(indexes = @javax.persistence.Index(name = "Idx_HbrHost_VcHost", columnList = "vchost_vcmoid"))
public class HbrHostEntity extends BaseEntity {

   /**
    * Embeddable composite key. JPA uses the no-argument constructor to instantiate it.
    */
   @Embeddable
   public static class Id implements Serializable {

      private static final long serialVersionUID = 1L;

      private String moId;

      /**
       * The server is part of the key itself. It is loaded eagerly, and every cascade type but
       * remove applies, so removing the host entity leaves its server.
       */
      @javax.persistence.ManyToOne(optional = false, fetch = FetchType.EAGER, cascade = { CascadeType.PERSIST,
            CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH })
      @javax.persistence.JoinColumn(foreignKey = @javax.persistence.ForeignKey(name = "FK_HbrHost_HbrServer"))
      private HbrServerEntity hbrServer;

      public Id() {
      }

      public Id(final String moId, final HbrServerEntity hbrServer) {
         this.moId = moId;
         this.hbrServer = hbrServer;
      }

      public String getMoId() {
         return this.moId;
      }

      public HbrServerEntity getHbrServerId() {
         return this.hbrServer;
      }

      @Override
      public int hashCode() {
         // Needs both moId and the server's moValue to be non-null. For example, ids with the same
         // moId but servers with different moValues hash differently, which matches equals.
         return 7*moId.hashCode() + 67*hbrServer.getMoValue().hashCode();
      }

      @Override
      public boolean equals(final Object o) {
         if (o == this) {
            return true;
         } else if (o == null) {
            return false;
         }

         if (o instanceof Id) {
            final Id otherId = (Id) o;
            // Compares servers by getMoValue, the same field hashCode uses, so the key behaves in
            // hash sets even across separately loaded server instances.
            if (otherId.moId.equals(this.moId)
                  && otherId.hbrServer.getMoValue().equals(this.hbrServer.getMoValue())) {
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }

      @Override
      public String toString() {
         return new StringBuilder().append("HbrHostEntity.Id(moId=").append(moId).append(", hbrServer=")
               .append(hbrServer.getMoValue()).append(")").toString();
      }
   }

   /**
    * Denotes whether enabling of this host is still pending.
    */
   private boolean isPendingEnable = false;

   @javax.persistence.EmbeddedId
   private Id identification;

   @javax.persistence.ManyToOne(fetch = FetchType.LAZY)
   @javax.persistence.JoinColumn(foreignKey = @javax.persistence.ForeignKey(name = "FK_HbrHost_VcHost"))
   private HostEntity vcHost;

   public String getMoId() {
      return this.identification.getMoId();
   }

   public HbrServerEntity getHbrServer() {
      return this.identification.hbrServer;
   }

   /**
    * Changes the server inside the existing Id, which changes this entity's key and hash. The Id
    * must already have been set via setId.
    */
   public void setHbrServer(HbrServerEntity hbrServer) {
      this.identification.hbrServer = hbrServer;
   }

   public HostEntity getVcHost() {
      return this.vcHost;
   }

   public void setVcHost(HostEntity vcHost) {
      this.vcHost = vcHost;
   }

   public boolean isPendingEnable() {
      return this.isPendingEnable;
   }

   public void setPendingEnable(boolean isPendingEnable) {
      this.isPendingEnable = isPendingEnable;
   }

   public ManagedObjectReference getHbrMoRef() {
      // Builds a new reference on every call, typed as the HBR replica Host and pointing at this
      // moId.
      return new MoRef(Host.class, getMoId());
   }

   @Override
   public int hashCode() {
      return identification.hashCode();
   }

   @Override
   public boolean equals(final Object o) {
      if (o == this) {
         return true;
      } else if (o == null) {
         return false;
      }

      if (o instanceof HbrHostEntity) {
         final HbrHostEntity otherHostEntity = (HbrHostEntity) o;
         // Returns at once when both entities share one Id instance; otherwise Id.equals compares
         // the fields.
         if (otherHostEntity.identification == this.identification) {
            return true;
         }

         return otherHostEntity.identification.equals(this.identification);
      } else {
         return false;
      }
   }

   public void setId(final Id id) {
      this.identification = id;
   }

   @Override
   public String toString() {
      return new StringBuilder().append("HbrHostEntity (id=").append(identification).append(")").toString();
   }
}
