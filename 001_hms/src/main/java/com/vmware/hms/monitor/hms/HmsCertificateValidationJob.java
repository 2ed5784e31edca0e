/*
 * Checks on every scheduled run whether any certificate in the HMS keystore expires within the
 * configured number of days, and keeps one warning issue for the HMS server in step with the
 * result. go computes the cut-off time and asks CertificateValidator which certificates fall
 * before it. If none do, it removes any stored issue; otherwise it creates the issue once and
 * posts a VC event aimed at the HMS VM. The add and remove paths look up issues by the same server
 * id, built by getHmsServerId from the local site, so they always address the same records. Any
 * failure during a run is logged and swallowed, so later runs still happen.
 */
package com.vmware.hms.monitor.hms;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.job.RecurringJob;
import com.vmware.hms.monitor.vm.HmsCertificateExpirationEvent;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.security.HmsKeyStoreFactory;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.CertificateExpirationFault;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodic job validating HMS certificate(s) expiration.
 * Posts warning {@link com.vmware.hms.monitor.vm.HmsCertificateExpirationEvent} and adds Issue
 * when one or more HMS certificates will expire before the given HMS certificate warning period days.
 * Removes the Issue once no certificate expires within that period.
 */
public class HmsCertificateValidationJob extends RecurringJob {
   private static final Logger log = LoggerFactory.getLogger(HmsCertificateValidationJob.class);

   /**
    * Passed with the keystore location to the expiration check on every run.
    */
   private String keystorePassword;

   // HMS certificate warning period in days.
   private int warningPeriod;

   /**
    * Managed object id of the HMS VM; it becomes the VirtualMachine MoRef that the expiration
    * event targets.
    */
   private String vmMoId;

   private LocalServerRepository localServerRepository;

   private IssueRepository issueRepository;

   private FaultRepository faultRepository;

   private ServerRegistryHms serverRegistry;

   /**
    * Only stores its collaborators; the interval goes to RecurringJob and nothing is checked here.
    */
   public HmsCertificateValidationJob(long scheduleInterval, LocalServerRepository localServerRep,
         String keystorePasswd, int warnPeriod, String vmMoId, IssueRepository issueRep,
         FaultRepository faultRep, ServerRegistryHms serverRegistry) {

      super(scheduleInterval);
      this.localServerRepository = localServerRep;
      this.keystorePassword = keystorePasswd;
      this.warningPeriod = warnPeriod;
      this.vmMoId = vmMoId;
      this.issueRepository = issueRep;
      this.faultRepository = faultRep;
      this.serverRegistry = serverRegistry;
   }

   @Override
   public void go() throws Exception {
      try {
         // The cut-off is the current time plus warningPeriod days; a run at time T with
         // warningPeriod 30 asks about certificates expiring before T plus 30 days.
         ZonedDateTime warningTime = ZonedDateTime.now().plusDays(warningPeriod);

         // The alias "jetty" and the cut-off go to the validator. Each returned entry pairs a
         // certificate with its expiration text, which later code prints as key and value.
         Map<String, String> certificateExpirationDates = CertificateValidator.validateCertificateExpiration(
               HmsKeyStoreFactory.getKeyStoreLocation(), keystorePassword, "jetty", warningTime);

         if (certificateExpirationDates.isEmpty()) {
            // If empty, no certificate will expire before the warning date.
            removeIssue();
         } else {
            // The issue is created only on the first detection, but the event is posted on every
            // run while a certificate stays in the window, so VC receives a repeated warning each
            // interval.
            addCertificateIssue(certificateExpirationDates);

            postCertificateExpirationEvent(certificateExpirationDates);
         }
      } catch (Exception e) {
         // Catches everything, including repository and validator errors, so go does not throw
         // from these steps despite its signature.
         log.warn("Exception occurred during HMS certificate expiration date validation and handling process.", e);
      }
   }

   /**
    * Does nothing when an issue of this type already exists for the server, so repeated runs never
    * duplicate it. As a result, the fault text keeps the expiration list from the first detection
    * and is not refreshed later.
    */
   @Transactional
   private void addCertificateIssue(Map<String, String> certificateExpirationDates) {
      String serverId = getHmsServerId();
      Collection<IssueEntity> issues = issueRepository.findAllForObject(
            serverId, "hmsCertificateIssue");
      if (issues.isEmpty()) {
         IssueEntity issueEntity = new IssueEntity();
         issueEntity.setTargetObjectType("HmsServer");
         issueEntity.setTargetObjectMoId(serverId);
         issueEntity.setTargetObjectName(localServerRepository.getLocalSite().getSiteName());
         issueEntity.setTriggeredTime(Calendar.getInstance());
         issueEntity.setIssueType("hmsCertificateIssue");
         issueEntity.setSeverity(Issue.Severity.warning.name());

         CertificateExpirationFault fault = new CertificateExpirationFault();
         // Builds text such as "Certificate: a expiration: x, Certificate: b expiration: y" from
         // the map entries.
         fault.setOriginalMessage("Certificate(s) expiration information: " +
               certificateExpirationDates.entrySet().stream()
                     .map(e -> "Certificate: " + e.getKey() + " expiration: " + e.getValue())
                     .collect(Collectors.joining(", ")));

         // The fault is stored before it is linked, so the issue created next refers to a
         // persisted fault.
         FaultEntity faultEntity = new FaultEntity(fault);
         faultRepository.create(faultEntity);
         issueEntity.setFault(faultEntity);
         issueRepository.create(issueEntity);
      }
   }

   /**
    * Deletes every issue of this type for the server together with its fault. An empty result
    * makes it a no-op, so it is harmless on each clean run.
    */
   @Transactional
   private void removeIssue() {
      Collection<IssueEntity> issues = issueRepository.findAllForObject(
            getHmsServerId(), "hmsCertificateIssue");
      if (!issues.isEmpty()) {
         for (IssueEntity issueEntity : issues) {
            // addCertificateIssue always creates the fault and the issue as a pair, so both are
            // removed together.
            faultRepository.remove(issueEntity.getFault());
            issueRepository.remove(issueEntity);
         }
      }
   }

   private void postCertificateExpirationEvent(Map<String, String> certificateExpirationDates) {
      // Entries are joined with "; "; two certificates give "a Expiration: x; b Expiration: y".
      final String resultExpirationDates = certificateExpirationDates.entrySet().stream()
            .map(expirationEntry -> expirationEntry.getKey() + " Expiration: " + expirationEntry.getValue())
            .collect(Collectors.joining("; "));

      // HMS VM managed object reference, used as the event's target.
      final MoRef hmsVmMoRef = new MoRef(VirtualMachine.class, vmMoId);
      HmsCertificateExpirationEvent event = new HmsCertificateExpirationEvent(resultExpirationDates);
      event.setManagedObject(hmsVmMoRef);
      // A posting failure is logged and not rethrown, so an issue created earlier in the run stays
      // even if no event reached VC.
      try {
         VcServerView vcView = serverRegistry.getLocalVcAdminView();
         EventPoster.getInstance().postEvent(vcView, event);
      } catch (Exception e) {
         log.error("Failed posting certificate expiration event.\nEvent: " + event, e);
      }
   }

   /**
    * The id is the HMS_SERVER prefix followed by the local site's UUID string. Add and remove both
    * use it, which keeps their lookups consistent.
    */
   @Transactional(readOnly = true)
   private String getHmsServerId() {
      return IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix() +
            localServerRepository.getLocalSite().getUuidAsString();
   }
}
