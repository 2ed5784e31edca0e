/*
 * Declares an abstract, Spring-configured base for primary replication groups, backed by a
 * PrimaryGroupEntity through AbstractGroup and parameterized by a group spec type. It also bundles
 * small nested value holders: one for the change in a VM's RPO violation, one for flags that steer
 * a reconfigure, one for properties found about a group and its child objects, and one for inputs
 * gathered before replication is enabled. Every holder's fields are assigned only in its
 * constructor.
 */
package com.vmware.hms.replication;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * With preConstruction set, Spring injects dependencies before the constructor body runs, so
 * subclass constructors may already use injected fields.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec>
      extends AbstractGroup<PrimaryGroupEntity>
      implements PrimaryGroup {

   /**
    * Result of an RPO violation update: the previous and the new violation
    * value for a VM.
    */
   private static class UpdateRpoViolationResult {

      private final int lastRpoViolation;
      private final int newRpoViolation;
      private final String vcVmMoId;

      /**
       * Values are stored as given; nothing checks that the last and new violations differ or that
       * the VM id is non-null.
       */
      public UpdateRpoViolationResult(int lastRpoViolation,
            int newRpoViolation, String vcVmMoId) {
         this.lastRpoViolation = lastRpoViolation;
         this.newRpoViolation = newRpoViolation;
         this.vcVmMoId = vcVmMoId;
      }

      public int getLastRpoViolation() {
         return this.lastRpoViolation;
      }

      public int getNewRpoViolation() {
         return this.newRpoViolation;
      }

      public String getVcVmMoId() {
         return this.vcVmMoId;
      }
   }

   /**
    * Package-private with final fields, so classes in this package can pass one fixed set of flags
    * to a reconfigure.
    */
   static class ReconfigureSettings {

      final boolean internalLocking;
      final boolean isAdminUser;
      final boolean validateSimpleSpecSettings;

      ReconfigureSettings(boolean internalLocking,
            boolean isAdminUser,
            boolean validateSimpleSpecSettings) {
         this.internalLocking = internalLocking;
         this.isAdminUser = isAdminUser;
         this.validateSimpleSpecSettings = validateSimpleSpecSettings;
      }

   }

   /**
    * Fields are not final, but only the constructor assigns them; childMos keeps the caller's list
    * reference, not a copy.
    */
   private static class Properties {

      private boolean isHbrInfoFound;
      private UUID uuId;
      private String hbrUuid;
      private String groupId;
      private List<ManagedObjectReference> childMos;

      Properties(boolean foundHbrInfo, UUID uuId, String hbrUuid,
            String groupId, List<ManagedObjectReference> childMos) {
         this.isHbrInfoFound = foundHbrInfo;
         this.uuId = uuId;
         this.hbrUuid = hbrUuid;
         this.groupId = groupId;
         this.childMos = childMos;
      }

   }

   /**
    * Data collected before enabling replication.
    */
   private static class EnableReplicationData {

      /**
       * Final fields with getters only, so the collected data cannot change between gathering and
       * enabling.
       */
      private final ReplicationConfigSpec vmConfigSpecs;
      private final String vcVmMoIds;
      private final String groupName;
      private final boolean optimizeReprotect;

      public EnableReplicationData(ReplicationConfigSpec vmConfigSpecs,
            String vcVmMoIds, String groupName,
            boolean optimizeReprotect) {
         this.vmConfigSpecs = vmConfigSpecs;
         this.vcVmMoIds = vcVmMoIds;
         this.groupName = groupName;
         this.optimizeReprotect = optimizeReprotect;
      }

      public ReplicationConfigSpec getVmConfigSpecs() {
         return this.vmConfigSpecs;
      }

      public String getVcVmMoIds() {
         return this.vcVmMoIds;
      }

      public String getGroupName() {
         return this.groupName;
      }

      public boolean isOptimizeReprotect() {
         return this.optimizeReprotect;
      }
   }
}
