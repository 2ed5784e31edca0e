/*
 * Decides whether a group configured with LWD encryption targets a site that cannot apply it. It
 * loads the group, connects through the source site's HMS server to its site manager, finds the
 * destination remote site, and asks that site for the replication capabilities of the group's
 * first VM. A positive answer produces an error issue carrying a newly persisted
 * LwdEncryptionNotAppliedFault. When the issue is absent, refresh also deletes the fault of one
 * queued issue of this type. The service fields are injected by Spring even into instances created
 * with new, which @Configurable enables.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.AbstractGroup;
import com.vmware.hms.server.GroupFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.fault.LwdEncryptionNotAppliedFault;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class GroupLwdNotEncryptedIssueCalculator extends GroupIssueCalculator {

   protected static final Logger log = LoggerFactory.getLogger(GroupLwdNotEncryptedIssueCalculator.class);

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private FaultRepository faultRepository;

   /**
    * Result of the last hasIssue call that reached the capability query, read by refresh after the
    * base refresh has run; early returns leave it at its prior value, false initially.
    */
   private boolean hasIssue;

   public GroupLwdNotEncryptedIssueCalculator(GroupIssueCalculatorContext issueCalculatorContext,
         String groupMoId, String groupName) {
      super(Group.IssueType.lwdEncryptionNotApplied, issueCalculatorContext, groupMoId, groupName);
   }

   @Override
   protected boolean hasIssue() {
      try {
         final Group group = groupFactory.loadGroup(groupMoId);
         // Expects the loaded group to be an AbstractGroup whose entity is a GroupEntity; any
         // other type throws ClassCastException, which the catch below turns into a false result.
         final GroupEntity groupEntity = (GroupEntity) ((AbstractGroup)group).getEntity();
         if (!groupEntity.getLwdEncryption()) {
            return false;
         }
         // Any entity that is not a PrimaryGroupEntity is cast to SecondaryGroupEntity; the
         // destination lookup below follows the same rule.
         UUID sourceSiteUuid = (groupEntity instanceof PrimaryGroupEntity ?
               ((PrimaryGroupEntity) groupEntity).getSourceSite().getUuid() :
               ((SecondaryGroupEntity)groupEntity).getSourceSite().getUuid());
         HmsServer sourceHmsServer = serverRegistry.getHmsServer(sourceSiteUuid);
         // With a disconnected admin view the check returns false without any remote call.
         if (!sourceHmsServer.getAdminView().isConnected()) {
            log.warn("not connected...");
            return false;
         }
         SiteManager sourceSiteManager = sourceHmsServer.getAdminView().createStub(
               SiteManager.class,
               sourceHmsServer.getAdminView().getConnectionContext().getSic().getSiteManager());
         final UUID destinationSiteUuid = (groupEntity instanceof PrimaryGroupEntity ?
               ((PrimaryGroupEntity) groupEntity).getDestinationSite().getUuid() :
               ((SecondaryGroupEntity)groupEntity).getDestinationSite().getUuid());
         final ManagedObjectReference destinationSiteMoRef =
               sourceSiteManager.findRemoteSiteByUuid(destinationSiteUuid.toString());
         final RemoteSite destinationSite = sourceHmsServer.getAdminView().createStub(
               RemoteSite.class, destinationSiteMoRef);
         // Only the first VM of the group is checked; an empty VM list throws and ends as false
         // through the catch.
         final String vcVmMoId = groupEntity.getVirtualMachines().get(0).getVcVmMoId();
         final MoRef vmMoRef = new MoRef(VirtualMachine.class, vcVmMoId);
         // Exactly one MoRef is passed, so element 0 of the result is that VM's entry.
         final ReplicationCapabilitiesKeyedValue vmReplicationCapabilities =
               destinationSite.getVmReplicationCapabilities(new ManagedObjectReference[] {vmMoRef})[0];
         // For example, if the destination reports LWD encryption as supported, this becomes false
         // and refresh queues any old issue of this type for removal.
         hasIssue = !vmReplicationCapabilities.getValue().getLwdEncryptionSupported();
         return hasIssue;
      } catch (Exception e) {
         log.warn("Exception occurred while calculating LWD encryption issue for group " + groupMoId, e);
         return false;
      }
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);
      issue.setSeverity(Issue.Severity.error.name());
      final LwdEncryptionNotAppliedFault fault = new LwdEncryptionNotAppliedFault();
      fault.setGroupName(groupName);
      fault.setOriginalMessage("Replication \"" + groupName + "\" is configured with LWD encryption enabled, but it is not supported by source site.");

      FaultEntity faultEntity = new FaultEntity(fault);
      // The fault is persisted here straight away, whereas the issue itself is only added to the
      // context's new-issue list.
      faultRepository.create(faultEntity);
      issue.setFault(faultEntity);
   }

   @Override
   public void refresh(String targetGroupType) {
      super.refresh(targetGroupType);

      // Uses the cached flag instead of calling hasIssue again, which would repeat the remote
      // query.
      if (!hasIssue) {
         try {
            // The removal list can hold issues queued by other calculators, hence the type filter;
            // every matching issue that has a fault gets its fault entity removed.
            issueCalculatorContext.getIssuesToRemove().stream()
                  .filter(issueEntity -> issueEntity.getIssueType().equals(issueType.name()) &&
                        issueEntity.getFault() != null)
                  .map(IssueEntity::getFault)
                  .forEach(faultRepository::remove);
         } catch (Exception e) {
            log.warn("Exception occurred while removing LWD encryption fault entities for group " + groupMoId, e);
         }
      }
   }
}
