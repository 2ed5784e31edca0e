/*
 * Records a connection issue, with its fault, when the monitored server disconnects, and removes
 * that issue when the server reconnects. Subclasses supply the server identity, the issue type
 * string and the fault through the constructor and getFault(). Both callbacks go through
 * updateConnectionIssues into one static routine. That routine looks up any existing issue for the
 * server's managed-object id and issue type, and then decides whether to create or delete.
 */
package com.vmware.hms.net;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Issue;

import java.util.Calendar;
import java.util.Collection;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public abstract class AbstractSiteIssuesConnectionMonitor implements ConnectionMonitor {

   @Autowired
   private IssueRepository issueRepository;
   @Autowired
   private FaultRepository faultRepository;

   protected final Server<?> server;
   protected final MoRef serverRef;
   protected final String serverName;
   /**
    * Used both to look up and to create the issue, so lookups find exactly the records that this
    * monitor writes.
    */
   protected final String connectionIssueType;
   final public Logger log;

   protected AbstractSiteIssuesConnectionMonitor(
         final Server<?> server, final String serverName, final MoRef serverRef,
         final String connectionIssueType, final Logger log) {
      super();
      this.server = server;
      this.serverRef = serverRef;
      this.serverName = serverName;
      this.connectionIssueType = connectionIssueType;
      this.log = log;
   }

   @Override
   public void onDisconnect(String registrationID) {
      updateConnectionIssues(false);
   }

   @Override
   public void onConnect(String registrationID) {
      updateConnectionIssues(true);
   }

   @Override
   public void onCertificateChange(String registrationID) {
      // NOOP
   }

   @Transactional
   protected void updateConnectionIssues(final boolean isConnected) {
      updateConnectionIssuesImpl(this, isConnected);
   }

   /**
    * Supplies the exception stored as the issue's fault; it is called only when a new issue is
    * being created.
    */
   protected abstract Exception getFault();

   /**
    * Creates a connection issue when the server got disconnected and removes
    * the existing one when it got connected again.
    */
   static private void updateConnectionIssuesImpl(
         AbstractSiteIssuesConnectionMonitor acm, boolean isConnected) {
      // Only the first match is used, so if several issues exist for the server, a reconnect
      // removes just one of them.
      final Collection<IssueEntity> issues = acm.issueRepository.
            findAllForObject(acm.serverRef.getValue(), acm.connectionIssueType);
      IssueEntity issue = null;
      if (issues != null && issues.size() > 0) {
         issue = issues.iterator().next();
      }

      // A repeated disconnect finds the existing issue and creates no duplicate.
      if (issue == null && !isConnected) {
         issue = new IssueEntity();
         issue.setTargetObjectType(acm.serverRef.getType());
         issue.setTargetObjectMoId(acm.serverRef.getValue());
         issue.setTargetObjectName(acm.serverName);
         issue.setTriggeredTime(Calendar.getInstance());
         issue.setIssueType(acm.connectionIssueType);
         issue.setSeverity(Issue.Severity.error.name());
         final Exception fault = acm.getFault();
         final FaultEntity faultEntity = new FaultEntity(fault);
         // The fault is stored before the issue that points to it is stored.
         acm.faultRepository.create(faultEntity);
         issue.setFault(faultEntity);
         acm.issueRepository.create(issue);
         acm.log.debug(acm.serverName + " became disconnected. Site issue created.");

      } else if (issue != null && isConnected) {
         acm.faultRepository.remove(issue.getFault());
         acm.issueRepository.remove(issue);
         acm.log.debug(acm.serverName + " became connected. Site issue removed.");
      }
   }
}
