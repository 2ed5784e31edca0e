/*
 * Base class for replication group objects that load a group entity from a repository chosen by
 * the subclass and answer callers by completing a Future with either a result or a fault. Most
 * read methods call load first, then read the loaded entity. The error setters instead require the
 * entity to be loaded already. Issue refresh takes a per-group lock, then matches the stored
 * issues against a fixed set of calculators and applies removals before creations. Subclasses
 * supply the repository, the info, the target server, the latest instance, dirty-flag clearing and
 * capabilities.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.BaseGroupInstanceEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.issue.DataSetsNotReplicatedIssueCalculator;
import com.vmware.hms.replication.issue.GroupIssueCalculatorContext;
import com.vmware.hms.replication.issue.GroupLwdNotEncryptedIssueCalculator;
import com.vmware.hms.replication.issue.GroupQuiescingNotAppliedIssueCalculator;
import com.vmware.hms.replication.issue.GroupReplicationErrorIssueCalculator;
import com.vmware.hms.replication.issue.GroupRpoViolatedIssueCalculator;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.adapters.AbstractGroupBase;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractGroup<T extends GroupEntity> extends AbstractGroupBase<T> {
   /**
    * One logger named "hms.replication" is shared by every subclass, so their messages appear
    * under the same category.
    */
   protected static final Logger log = LoggerFactory.getLogger("hms.replication");
   @Autowired
   protected ServerRegistryHms serverRegistry;
   @Autowired
   protected SiteManagerInt siteManager;
   @Autowired
   protected LocksManager lockManager;
   @Autowired
   protected FaultRepository faultRepository;
   @Autowired
   private IssueRepository issueRepository;
   @Autowired
   private MoRefFactory moRefFactory;

   protected AbstractGroup(Class<T> clazz, String mo) {
      super(clazz, mo);
   }

   /**
    * getVms uses the returned collection after this method returns, so the collection has to be
    * filled in while the load is still in scope.
    */
   @Transactional(
      readOnly = true
   )
   private List<? extends VirtualMachineEntity> getVmsEntities() {
      this.load(this.getGroupRepository());
      // Touch the collection so it is initialized while the transaction is open
      this.entity.getVirtualMachines().size();
      return this.entity.getVirtualMachines();
   }

   /**
    * The future is completed on every path. A result from getInfoImpl is set, and any exception is
    * logged and stored as the future's exception after FaultFactory.unpackFault, so nothing is
    * thrown to the caller.
    */
   @Override
   @Transactional(
      readOnly = true
   )
   public void getInfo(Future<Group.Info> info) {
      try {
         this.load(this.getGroupRepository());
         Group.Info result = this.getInfoImpl();
         info.set(result);
      } catch (Exception e) {
         log.error("Failed to get info for group: " + e.toString(), e);
         info.setException(FaultFactory.unpackFault(e));
      }

   }

   public abstract Group.Info getInfoImpl() throws Exception;

   /**
    * Forwards unchanged, so it has the same loading and fault handling as getInfo.
    */
   public void getInfoInternal(Future<Group.Info> info) {
      this.getInfo(info);
   }

   /**
    * Each stored mo value becomes a local HMS VirtualMachine reference, in list order. For
    * example, three VMs give a three-element array and an empty group gives an empty array. Any
    * failure is stored in the future instead of a partial array.
    */
   public void getVms(Future<ManagedObjectReference[]> fVms) {
      try {
         List<? extends VirtualMachineEntity> vms = this.getVmsEntities();
         ManagedObjectReference[] vmsResult = new ManagedObjectReference[vms.size()];
         int i = 0;

         for (VirtualMachineEntity vm : vms) {
            vmsResult[i++] = this.moRefFactory.toLocalHms(VirtualMachine.class, vm.getMoValue());
         }

         fVms.set(vmsResult);
      } catch (Exception e) {
         log.error("Failed to get VMs: " + e.toString(), e);
         fVms.setException(FaultFactory.unpackFault(e));
      }

   }

   public void getVmsInternal(Future<ManagedObjectReference[]> fVms) {
      this.getVms(fVms);
   }

   /**
    * Does not call load, so the entity must already be loaded or this dereferences null.
    */
   public List<? extends VirtualMachineEntity> getVmEntities() {
      return this.entity.getVirtualMachines();
   }

   /**
    * Builds plain MoRef references, not the moRefFactory local HMS references that getVms returns.
    */
   protected List<ManagedObjectReference> getMOChildrenDeepList() {
      List<ManagedObjectReference> ret = new ArrayList();
      this.getMOChildrenDeepList(ret);
      return ret;
   }

   protected void getMOChildrenDeepList(List<ManagedObjectReference> ret) {
      List<? extends VirtualMachineEntity> vms = this.getVmEntities();
      // A null VM list adds nothing, so the result stays empty.
      if (vms != null) {
         for (VirtualMachineEntity vm : vms) {
            ret.add(new MoRef(VirtualMachine.class, vm.getMoValue()));
         }

      }
   }

   protected VcServerView getLocalVcUserView() {
      return this.getLocalVcView(false);
   }

   /**
    * true selects the admin view and false selects the user view. Any failure, including the
    * registry lookup, is rethrown as an HMS runtime fault with the cause attached.
    */
   protected VcServerView getLocalVcView(boolean adminSession) {
      VcServerView vcView = null;

      try {
         VcServer vcServer = this.getServerRegistry().getLocalVcServer();
         vcView = adminSession ? (VcServerView)vcServer.getAdminView() : vcServer.getVcUserView();
         return vcView;
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault("Error getting local VC view", e);
      }
   }

   public ServerRegistryHms getServerRegistry() {
      return this.serverRegistry;
   }

   /**
    * Returns the stored spec. When its settings have no target HBR server, the subclass supplies
    * one, which is set on the same spec object before it is returned.
    */
   protected Group.VcReplicationSpec currentSpecImpl() throws HmsServerNotRegistered, InterruptedException, ExecutionException {
      Group.VcReplicationSpec result = this.entity.getSpec();
      if (result.getSettings().getTargetHbrServer() == null) {
         ManagedObjectReference hbrServerMoRef = this.getTargetHbrServer();
         result.getSettings().setTargetHbrServer(hbrServerMoRef);
      }

      return result;
   }

   protected abstract ManagedObjectReference getTargetHbrServer() throws HmsServerNotRegistered, InterruptedException, ExecutionException;

   @Transactional(
      readOnly = true
   )
   public void currentSpec(Future<Group.Spec> f) {
      try {
         this.load(this.getGroupRepository());
         f.set(this.currentSpecImpl());
      } catch (Exception e) {
         // The log line includes the group reference value so the failing group can be identified.
         log.error("Error while retrieving configuration Spec for group " + this._getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }

   }

   /**
    * The entity must be loaded. The old fault is read before the new error overwrites it, so it
    * can still be handed to removeOrLogWarning afterwards.
    */
   protected void setLastGroupError(Exception e) {
      if (this.entity == null) {
         throw new IllegalStateException("No persistence context loaded!!!");
      } else {
         FaultEntity oldFault = null;
         if (this.entity.getLastGroupFaultEntity() != null) {
            oldFault = this.entity.getLastGroupFaultEntity();
         }

         this.entity.setLastGroupError(e);
         if (oldFault != null) {
            this.faultRepository.removeOrLogWarning(oldFault, log);
         }

      }
   }

   /**
    * Unlike getInfo, a failure completes the future with null, so a caller cannot tell a lookup
    * failure from a group that has no error.
    */
   @Transactional(
      readOnly = true
   )
   public void getLastGroupError(Future<Exception> fLastError) {
      try {
         this.load(this.getGroupRepository());
         fLastError.set(this.entity.getLastGroupError());
      } catch (Exception e) {
         log.error("Unable to get LastGroupError.", e);
         fLastError.set(null);
      }

   }

   public void getLastGroupErrorInternal(Future<Exception> fLastError) {
      this.getLastGroupError(fLastError);
   }

   /**
    * The lock key is the group reference value, so all callers locking the same group contend for
    * one key.
    */
   protected String lock(long duration, TimeUnit timeUnit) {
      return this.lockManager.lock(this._getRef().getValue(), duration, timeUnit);
   }

   /**
    * Every calculator gets the shared context, the group id and the group name, then refreshes
    * with the reference type. The context gathers the issues to remove and the new issues. For the
    * replication error, the last group fault wins over the primary replication fault when both are
    * set.
    */
   protected void runIssueCalculators(GroupIssueCalculatorContext issueCalculatorContext) {
      GroupRpoViolatedIssueCalculator rpoViolatedIssueCalculator = new GroupRpoViolatedIssueCalculator(issueCalculatorContext, this._getRef().getValue(), this.entity.getName(), this.entity.isRpoViolation());
      rpoViolatedIssueCalculator.refresh(this._getRef().getType());
      FaultEntity replicationError = this.entity.getLastGroupFaultEntity() != null ? this.entity.getLastGroupFaultEntity() : this.entity.getPrimaryReplicationFaultEntity();
      GroupReplicationErrorIssueCalculator replicationErrorIssueCalculator = new GroupReplicationErrorIssueCalculator(issueCalculatorContext, this._getRef().getValue(), this.entity.getName(), replicationError);
      replicationErrorIssueCalculator.refresh(this._getRef().getType());
      GroupQuiescingNotAppliedIssueCalculator groupQuiescingNotAppliedIssueCalculator = new GroupQuiescingNotAppliedIssueCalculator(issueCalculatorContext, this._getRef().getValue(), this.entity.getName(), this.entity, this.getLatestGroupInstance());
      groupQuiescingNotAppliedIssueCalculator.refresh(this._getRef().getType());
      GroupLwdNotEncryptedIssueCalculator lwdNotEncryptedIssueCalculator = new GroupLwdNotEncryptedIssueCalculator(issueCalculatorContext, this._getRef().getValue(), this.entity.getName());
      lwdNotEncryptedIssueCalculator.refresh(this._getRef().getType());
      DataSetsNotReplicatedIssueCalculator dataSetsNotReplicatedIssueCalculator = new DataSetsNotReplicatedIssueCalculator(issueCalculatorContext, this._getRef().getValue(), this.entity.getName(), this.entity);
      dataSetsNotReplicatedIssueCalculator.refresh(this._getRef().getType());
   }

   abstract BaseGroupInstanceEntity getLatestGroupInstance();

   /**
    * Declared MANDATORY, so it expects to run inside an existing transaction. The assert only
    * fires when assertions are enabled.
    */
   @Transactional(
      propagation = Propagation.MANDATORY
   )
   protected void doRefreshCurrentIssues() {
      assert this.entity != null;

      // Existing issues for this group are grouped by type so each calculator can see the issue of
      // its own kind that was already stored.
      Collection<IssueEntity> oldIssueCollection = this.issueRepository.findAllForObject(this._getRef().getValue());
      Map oldIssuesByType = this.issueRepository.groupIssuesByType(oldIssueCollection);
      GroupIssueCalculatorContext issueCalculatorContext = new GroupIssueCalculatorContext(oldIssuesByType);
      this.runIssueCalculators(issueCalculatorContext);

      // Stale issues are removed before new ones are created.
      for (IssueEntity oldIssueEntity : issueCalculatorContext.getIssuesToRemove()) {
         this.issueRepository.remove(oldIssueEntity);
      }

      for (IssueEntity newIssueEntity : issueCalculatorContext.getNewIssues()) {
         this.issueRepository.create(newIssueEntity);
      }

   }

   /**
    * Declared NEVER, so it must be called outside a transaction. It takes the group lock with a
    * 10-second duration and releases it only when a key came back.
    */
   @Transactional(
      propagation = Propagation.NEVER
   )
   public void refreshCurrentIssues() {
      log.trace("Refreshing issues for replication group " + this._getRef().getValue());
      String lockKey = this.lock(10L, TimeUnit.SECONDS);

      try {
         this.doRefreshCurrentIssues();
      } finally {
         if (lockKey != null) {
            this.lockManager.release(lockKey);
         }

      }

   }

   /**
    * Locks without a duration and always releases the key in finally, even if clearDirtyFlagTx
    * throws. The begin and end messages bracket the whole locked section.
    */
   public void clearDirtyFlag() {
      log.info("cleanupDirtyFlag begin");
      String lockKey = this.lockManager.lock(this._getRef().getValue());

      try {
         this.clearDirtyFlagTx();
      } finally {
         this.lockManager.release(lockKey);
         log.info("cleanupDirtyFlag end");
      }

   }

   protected abstract void clearDirtyFlagTx();

   /**
    * Returns true when at least one retention policy tier is stored. An empty tier list gives
    * false.
    */
   @Transactional(
      readOnly = true
   )
   public boolean isRetentionPolicyConfigured() {
      this.load(this.getGroupRepository());
      return this.entity.getRetentionPolicyTiers().size() > 0;
   }

   public abstract ReplicationCapabilities getReplicationCapabilities() throws HmsServerNotRegistered;

   protected abstract Repository<T> getGroupRepository();

   /**
    * Same pattern as setLastGroupError: the entity must be loaded, and the previous primary fault
    * is captured before it is replaced and then handed to removeOrLogWarning.
    */
   protected void setPrimaryReplicationError(Exception e) {
      if (this.entity == null) {
         throw new IllegalStateException("No persistence context loaded!!!");
      } else {
         FaultEntity oldFault = this.entity.getPrimaryReplicationFaultEntity();
         this.entity.setPrimaryReplicationError(e);
         if (oldFault != null) {
            this.faultRepository.removeOrLogWarning(oldFault, log);
         }

      }
   }

   /**
    * Loads the entity, then reports null on any failure, like getLastGroupError. This method
    * carries no transaction annotation.
    */
   protected void getPrimaryReplicationError(Future<Exception> fError) {
      try {
         this.load(this.getGroupRepository());
         fError.set(this.entity.getPrimaryReplicationError());
      } catch (Exception e) {
         log.error("Unable to get primaryReplicationError.", e);
         fError.set(null);
      }

   }
}
