/*
 * Persists one HBR server's part of a support bundle: the server's managed object id, its bundle
 * metadata and any error, linked many-to-one to the owning HMS bundle record. The constructor
 * turns a binding object into entities, and getHbrSupportBundleInfo rebuilds the binding object.
 * In both directions, a fault that cannot be converted is replaced by an HmsMethodFault. That
 * fault's message says what failed and includes the original message, so saving or loading goes
 * on.
 */
package com.vmware.hms.diagnostics;

import com.vmware.hms.db.entities.BaseEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DiagnosticsManager.HbrSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.SupportBundleInfo;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * Class wraps instance of {@link HbrSupportBundleInfo}.
 */
@Entity
public class SupportBundleInfoHbrEntity extends BaseEntity {

   // deep mapping
   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SuppBundleHbr_Error"))
   final FaultEntity error;

   /**
    * Stored as the plain id string and rebuilt into an HbrServer MoRef on read.
    */
   final String hbrServerMoId;

   // deep mapping
   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SuppBundleHbr_Info"))
   final SupportBundleInfoEntity info;

   /**
    * Owning side of the relation that SupportBundleInfoHmsEntity.hbrBundles maps through this
    * field's name.
    */
   @ManyToOne
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SuppBundleHbr_HmsBundle"))
   final SupportBundleInfoHmsEntity fkHmsBundle;

   /**
    * Assigned by the persistence provider; no constructor here sets it.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   // JPA/Hibernate 'hide' primary key!
   int dbId;

   public SupportBundleInfoHbrEntity(final HbrSupportBundleInfo hbrInfo,
                                     final SupportBundleInfoHmsEntity hmsEntity) {
      // The challenge here is that, don't I fail for some reason to construct
      // FaultEntity, the original fault will be substituted with HmsMethodFault.
      FaultEntity errorEntity = null;
      // Only an error that is present gets converted; a null error stays null.
      if (hbrInfo.error != null) {
         try {
            errorEntity = new FaultEntity(hbrInfo.error);
         } catch (Exception e) {
            String messagePrefix =
                  new StringBuilder("Unable to build fault entity from '")
                        .append(hbrInfo.error.getClass().getName())
                        .append(
                                "', substituting original exception in order to continue. ")
                        .toString();
            // The substitute's message is the prefix naming the original fault's class, followed
            // by that fault's own message.
            HmsMethodFault newFault = new HmsMethodFault();
            newFault.setMessage(new StringBuilder(messagePrefix).append(
                  hbrInfo.error.getMessage()).toString());
            errorEntity = new FaultEntity(newFault);
         }
      }
      this.error = errorEntity;
      // A null server reference and null info are stored as null, and getHbrSupportBundleInfo
      // gives null back for each.
      this.hbrServerMoId = hbrInfo.hbr == null ? null : hbrInfo.hbr.getValue();
      this.info = hbrInfo.info == null ? null : new SupportBundleInfoEntity(hbrInfo.info);
      this.fkHmsBundle = hmsEntity;
   }

   @SuppressWarnings("unused")
   private SupportBundleInfoHbrEntity() {
      // No-argument constructor for JPA; it runs the main constructor on an empty binding object
      // and a new empty HMS entity.
      this(new HbrSupportBundleInfo(), new SupportBundleInfoHmsEntity());
   }

   public HbrSupportBundleInfo getHbrSupportBundleInfo() {
      SupportBundleInfo sbi = this.info == null ? null : this.info.getSupportBundleInfo();
      MoRef moRef = this.hbrServerMoId == null ? null : new MoRef(HbrServer.class,
                                                                  this.hbrServerMoId);
      Exception hbrError = null;
      // @formatter:off
      // The challenge here is that, don't I fail for some reason to construct
      // exception out of FaultEntity, the original fault will be substituted
      // with HmsMethodFault.
      // @formatter:on
      if (error != null) {
         // If the stored fault cannot be rebuilt, the FaultEntity's id goes into the substitute's
         // message so the stored row can be found.
         try {
            hbrError = error.getException();
         } catch (Exception e) {
            String messagePrefix =
                  new StringBuilder(
                              "Unable to build exception from FaultEntity with ID '")
                        .append(error.getEntityId())
                        .append(
                                "', substituting original exception in order to continue. ")
                        .toString();
            HmsMethodFault newFault = new HmsMethodFault();
            newFault.setMessage(new StringBuilder(messagePrefix).append(
                  error.getMessage()).toString());
            hbrError = newFault;
         }
      }
      // Each call builds a new binding object from the stored fields.
      return new HbrSupportBundleInfo(moRef, hbrError, sbi);
   }
}
