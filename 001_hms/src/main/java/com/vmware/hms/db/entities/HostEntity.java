/*
 * Persists what is needed about a VC host, keyed by its managed-object id. The lifecycle state is
 * stored as an int code and decoded through HostState on read. The last known thumbprint is kept
 * as a string and rebuilt as a CertificateThumbprint. The PEM certificate is stored as text, and
 * an aggregate version counts updates. Equality and hash depend only on the managed-object id.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Type;

/**
 * VC HostSystem information required by HMS. Hbr servers info is kept in
 * HbrHostEntity and HbrServerEntity.
 *
 */
@Entity
public class HostEntity extends BaseEntity {

   /**
    * The codes are what the database stores. Changing or reusing a code changes the meaning of
    * rows that already exist.
    */
   public enum HostState {

      /**
       * Host has been added but not yet processed.
       */
      NEW(0),

      /**
       * Host has been discovered to be compatible.
       */
      ACTIVE(1),

      /**
       * Host has been removed from ComputeResource.
       */
      REMOVED(2),

      /**
       * Host has been disabled.
       */
      DELETED(3),

      /**
       * Host failed compatibility checks.
       */
      UNSUPPORTED(4),

      /**
       * Host has yet to be enabled by user.
       */
      DISALLOWED(5);

      private final int code;

      HostState(int code) {
         this.code = code;
      }

      public int getCode() {
         return code;
      }

      /**
       * A null code gives null, and a code with no match throws IllegalStateException. For
       * example, 3 gives DELETED and 7 throws. The Integer is unboxed for the comparison, so
       * values are compared as numbers.
       */
      static public HostState fromCode(Integer code) {
         if (code == null) {
            return null;
         }

         for (HostState val : HostState.values()) {
            if (val.code == code)
               return val;
         }
         throw new IllegalStateException("no " + HostState.class.getSimpleName() + " with code [" + code + "]");
      }
   }

   /**
    * Both the host and the replication-server thumbprint algorithms are SHA256.
    */
   public static final ThumbprintAlgorithm THUMBRINT_ALG = ThumbprintAlgorithm.SHA256;
   public static final ThumbprintAlgorithm THUMBRINT_ALG_FOR_HBR_SERVER = ThumbprintAlgorithm.SHA256;

   /**
    * The primary key is the value part of the host's managed-object reference. Its type is not
    * stored, and getMoRef rebuilds it as HostSystem.
    */
   @Id
   private String vcMoId;

   /**
    * Last known thumbprint of the host.
    */
   private String lastKnownThubmprint;

   /**
    * State of this host, stored as the code of a HostState.
    */
   @Column(nullable = false)
   private int state;

   @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "vcHost")
   private List<HbrHostEntity> enabledHbrServers;

   /**
    * Mapped as an unbounded text column so that long PEM certificates fit.
    */
   @Type(type = "org.hibernate.type.TextType")
   private String pemCertificate;

   private long aggregateVersion;

   private String productVersion;

   public HostEntity() {

   }

   /**
    * vcMoRef must be non-null. Every host built here starts in the NEW state.
    */
   public HostEntity(ManagedObjectReference vcMoRef, String pemCertificate, String productVersion) {

      this.vcMoId = vcMoRef.getValue();
      this.pemCertificate = pemCertificate;
      this.productVersion = productVersion;
      this.state = HostState.NEW.getCode();
   }

   /**
    * Set host's product version
    *
    * @param version
    */
   public void setProductVersion(String version) {
      this.productVersion = version;
   }

   /**
    * Get's hosts product version
    *
    * @return host's version
    */
   public String getProductVersion() {
      return productVersion;
   }

   public String getVcMoId() {
      return vcMoId;
   }

   public void setVcMoId(String vcMoId) {
      this.vcMoId = vcMoId;
   }

   public HostState getState() {
      // Throws IllegalStateException if the stored code matches no HostState.
      return HostState.fromCode(state);
   }

   public void setState(HostState state) {
      // A null state throws NullPointerException, so the field can never hold a missing value.
      this.state = state.getCode();
   }

   /**
    * @return the enabledHbrServers
    */
   public List<HbrHostEntity> getEnabledHbrServers() {
      return enabledHbrServers;
   }

   /**
    * @param enabledHbrServers the enabledHbrServers to set
    */
   public void setEnabledHbrServers(List<HbrHostEntity> enabledHbrServers) {
      this.enabledHbrServers = enabledHbrServers;
   }

   public boolean isActive() {
      // Compares the stored code directly, so this and the other is-checks never throw, even when
      // the code is unknown.
      if (this.state == HostState.ACTIVE.getCode()) {
         return true;
      }
      return false;
   }

   public boolean isNew() {
      if (this.state == HostState.NEW.getCode()) {
         return true;
      }
      return false;
   }

   public boolean isRemoved() {
      if (this.state == HostState.REMOVED.getCode()) {
         return true;
      }
      return false;
   }

   public boolean isDeleted() {
      if (this.state == HostState.DELETED.getCode()) {
         return true;
      }
      return false;
   }

   public boolean isDisallowed() {
      if (this.state == HostState.DISALLOWED.getCode()) {
         return true;
      }
      return false;
   }

   public ManagedObjectReference getMoRef() {
      // Builds a new reference on every call from the stored id, always with the HostSystem type.
      return new LocalVcMoRef(HostSystem.class, vcMoId);
   }

   @Override
   public int hashCode() {
      // Matches equals, which compares only vcMoId. Hashing a host with no id throws
      // NullPointerException, while equals accepts a null id.
      return vcMoId.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (o == null) {
         return false;
      }
      if (o instanceof HostEntity) {
         HostEntity otherHostEntity = (HostEntity) o;
         return Objects.equals(this.vcMoId, otherHostEntity.vcMoId);
      }
      return false;
   }

   /**
    * get the last known thumbprint of this host
    */
   public CertificateThumbprint getLastKnownThumbprint() {
      return CertificateThumbprint.fromString(lastKnownThubmprint);
   }



   /**
    * Set the last known thumbprint
    */
   public void setLastKnownThumbprint(CertificateThumbprint newThumbprint) {
      // Passing null clears the stored thumbprint.
      lastKnownThubmprint = (newThumbprint == null ? null : newThumbprint.toString());
   }

   /**
    * Set X509 certificate object for this entity in PEM encoded string format
    */
   public void setPemCertificate(String pemCertificate) {
      this.pemCertificate = pemCertificate;
   }

   /**
    * Get X509 certificate object for this entity in PEM encoded string format
    */
   public String getPemCertificate() {
      return pemCertificate;
   }

   /**
    * Get current aggregate version of the object
    *
    * @return The current version
    */
   public long getAggregateVersion() {
      return aggregateVersion;
   }

   /**
    * Increment the aggregate version. Successive calls to get aggregate version will
    * return new aggregate version value
    *
    * @return The updated aggregate version value.
    */
   public long updateAggregateVersion() {
      // Uses a pre-increment, so the new value is returned. For example, 0 becomes 1 and 1 is
      // returned.
      return ++aggregateVersion;
   }
}
