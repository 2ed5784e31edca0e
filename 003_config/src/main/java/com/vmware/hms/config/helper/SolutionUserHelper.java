/*
 * Manages SSO local solution users through stubs built from the admin client. The constructor
 * fetches the service content once and builds the management and discovery stubs from it. Creating
 * or updating a user first clears out other users whose names start with SU_NAME_PREFIX and whose
 * certificates have the same subject DN. On a create call this happens only after SSO reports a
 * duplicate certificate; an update always does it first. Faults are mapped to the
 * SolutionUser*Error types or to IllegalArgumentException.
 */
package com.vmware.hms.config.helper;

import com.vmware.hms.config.error.SolutionUserCreationError;
import com.vmware.hms.config.error.SolutionUserDeletionError;
import com.vmware.hms.config.error.SolutionUserUpdateError;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.sso.admin.fault.DuplicateSolutionCertificateFault;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.Client;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to manage SSO solution users.
 */
public class SolutionUserHelper {
   private static final Logger log =
         LoggerFactory.getLogger(SolutionUserHelper.class);
   /**
    * checkAndRemoveStaleVrPrincipals uses this prefix to find the VR solution users that may be
    * stale.
    */
   public static final String SU_NAME_PREFIX = "com.vmware.vr-";

   protected final Client adminClient;
   /**
    * Retrieved once, in the constructor. Both service stubs are built from the references it
    * contains.
    */
   protected final ServiceContent content;
   protected final PrincipalManagementService principalManagementService;
   protected final PrincipalDiscoveryService principalDiscoveryService;

   /**
    * Building the helper calls retrieveServiceContent on the server, so construction fails if the
    * admin client cannot reach SSO.
    */
   public SolutionUserHelper(final Client adminClient) {
      this.adminClient = adminClient;
      ManagedObjectReference siRef = new ManagedObjectReference(
            "SsoAdminServiceInstance", "SsoAdminServiceInstance");
      ServiceInstance si =
            (ServiceInstance) adminClient.createStub(
                  ServiceInstance.class, siRef);
      this.content = si.retrieveServiceContent();
      this.principalManagementService = (PrincipalManagementService)
            adminClient.createStub(
                  PrincipalManagementService.class,
                  content.getPrincipalManagementService());
      this.principalDiscoveryService = (PrincipalDiscoveryService)
            adminClient.createStub(
                  PrincipalDiscoveryService.class,
                  content.getPrincipalDiscoveryService());
   }

   /**
    * Creates the principal.
    *
    * @param username the username
    * @param description the description
    * @param cert the cert
    * @return the principal id
    */
   public PrincipalId createSolutionUser(String username,
                                         String description,
                                         X509Certificate cert) {
      // Every checked or runtime failure from the implementation, including a failed retry, is
      // wrapped in SolutionUserCreationError.
      try {
         return createSolutionUserImpl(username, description, cert);
      } catch (Exception e) {
         throw new SolutionUserCreationError("Unable to create principal.", e);
      }
   }

   /**
    * The certificate is sent as single-line Base64 DER. A duplicate-certificate fault triggers one
    * cleanup and one retry. If the retry raises the same fault again, it propagates.
    */
   protected PrincipalId createSolutionUserImpl(String username,
         String description, X509Certificate cert)
         throws CertificateEncodingException, NotAuthenticated, NoPermission,
         InvalidCredentials, InvalidPrincipalFault,
         DuplicateSolutionCertificateFault, UnsupportedEncodingException {
      SolutionDetails details = new SolutionDetails(description,
            SolutionUserHelper.toBase64(cert));
      PrincipalId principalId;
      try {
         principalId = principalManagementService.createLocalSolutionUser(
               username, details);
      } catch (DuplicateSolutionCertificateFault e) {
         // Stale users holding a certificate with the same subject DN are deleted, except the
         // requested name, and then the create call is retried exactly once.
         checkAndRemoveStaleVrPrincipals(username, cert);
         // Retry once the stale users with the same certificate are removed
         principalId = principalManagementService.createLocalSolutionUser(
               username, details);
      } catch (InvalidArgument invalidArgument) {
         // The returned value is never used; the conversion always throws.
         throw convertInvalidArgumentException(invalidArgument);
      }
      return principalId;
   }

   /**
    * Updates the user details.
    *
    * @param username the username
    * @param description the description
    * @param cert the cert
    * @return the updated principal id
    */
   public PrincipalId updateLocalSolutionUserDetails(String username,
                                                     String description,
                                                     X509Certificate cert) {

      // Before updating certificate, try to check if other solution users
      // has this one. If they do, it means they need to be cleaned up,
      // since we cannot have two users with same certificate
      checkAndRemoveStaleVrPrincipals(username, cert);

      // The stale-user cleanup runs outside this try block, so its SolutionUserDeletionError
      // reaches the caller as it is.
      try {
         SolutionDetails details = new SolutionDetails(description,
               SolutionUserHelper.toBase64(cert));
         return this.principalManagementService.updateLocalSolutionUserDetails(
               username, details);
      } catch (InvalidPrincipalFault e) {
         // Only an invalid principal, such as an unknown username, is mapped to
         // SolutionUserUpdateError.
         throw new SolutionUserUpdateError("Unable to update principal.", e);
      } catch (CertificateEncodingException | UnsupportedEncodingException e) {
         // Should not be possible
         throw new RuntimeException(e);
      } catch (InvalidArgument invalidArgument) {
         throw convertInvalidArgumentException(invalidArgument);
      }
   }

   /**
    * Get list of all VR principals and remove those whose certificate has
    * the same subject as the current one (old solution users).
    */
   private void checkAndRemoveStaleVrPrincipals(
         String currentUsername, X509Certificate currentCert) {
      // Find all VR solution users by name prefix
      SolutionUser[] solutionUsers = principalDiscoveryService.
         findSolutionUsers(SU_NAME_PREFIX, Integer.MAX_VALUE);

      if (solutionUsers != null && solutionUsers.length > 0) {
         // Each candidate is compared by certificate subject DN only, not by the whole
         // certificate.
         for (SolutionUser existingUser : solutionUsers) {
            // The user being created or updated is skipped, so its own certificate is never a
            // reason to delete it.
            String existingUsername = existingUser.getId().getName();
            // Do not check current user cert
            if (existingUsername.equals(currentUsername)) {
               continue;
            }

            try {
               X509Certificate exsitingCert =
                     SslUtil.convertPemToX509Certificate(existingUser.
                        getDetails().getCertificate());
               // A user whose certificate has the same subject DN as the current one is treated as
               // stale and deleted.
               if (exsitingCert.getSubjectDN().equals(
                     currentCert.getSubjectDN())) {
                  log.warn("Deleting stale VR solution user '{}' " +
                           "with cert subjectDN '{}'",
                        existingUsername, exsitingCert.getSubjectDN());
                  try {
                     // A failed delete ends the scan. Users already deleted stay deleted.
                     principalManagementService.
                        deleteLocalPrincipal(existingUsername);
                  } catch (InvalidPrincipalFault e) {
                     // Propagate the delete failure
                     throw new SolutionUserDeletionError(
                           "Unable to delete stale VR solution user '" +
                           existingUsername + "'.", e);
                  }
               }
            } catch (CertificateException ce) {
               // An unparsable certificate is logged, and that user is left in place.
               log.warn("Failed to read sol user '{}' certificate",
                     existingUsername, ce);
            }
         }
      }
   }

   /**
    * Rethrows the fault, wrapped in an IllegalArgumentException when it
    * carries only a message.
    *
    * @param invalidArgument the fault to rethrow
    * @return never returns normally
    */
   private <E extends RuntimeException> E convertInvalidArgumentException(
         InvalidArgument invalidArgument) {
      // The fault becomes an IllegalArgumentException only when it carries a plain message and has
      // neither a fault message nor a cause. In every other case the original fault is rethrown.
      // The generic return type lets callers write "throw convert(...)".
      if (invalidArgument.getFaultMessage() == null
            && invalidArgument.getCause() == null
            && invalidArgument.getMessage() != null) {
         throw new IllegalArgumentException(invalidArgument.getMessage(),
               invalidArgument);
      }
      throw invalidArgument;
   }

   /**
    * Deletes a local principal.
    *
    * @param principal the principal name
    */
   public void deleteLocalPrincipal(String principal) {
      // Any failure, whatever its type, is reported as SolutionUserDeletionError.
      try {
         principalManagementService.deleteLocalPrincipal(principal);
         log.info("Deleted local principal {}", principal);
      } catch (Exception e) {
         throw new SolutionUserDeletionError(
               "Unable to delete local principal.", e);
      }
   }

   /**
    * Returns the direct parent groups of a principal.
    *
    * @param username the username
    * @param domain the domain
    * @return the direct parent groups
    * @throws InvalidPrincipalFault if the principal is invalid
    */
   public Group[] getPrincipalGroups(String username, String domain)
       throws InvalidPrincipalFault {
      // Only direct parent groups are returned; groups nested above them are not.
      return principalDiscoveryService.findDirectParentGroups(
            new PrincipalId(username, domain));
   }

   /**
    * Adds a principal to the given local groups.
    *
    * @param username the username
    * @param domain the domain
    * @param groups the groups to add the principal to
    * @throws InvalidPrincipalFault if the principal is invalid
    */
   public void addPrincipalGroups(String username, String domain,
         Group[] groups) throws InvalidPrincipalFault {
      PrincipalId principalId = new PrincipalId(username, domain);
      // Each group is added by name alone, and its domain is ignored. groups must not be null. The
      // first failure stops the loop and keeps the groups added before it.
      for (Group group : groups) {
         principalManagementService.addUserToLocalGroup(principalId,
               group.getId().getName());
      }
   }

   /**
    * Converts a certificate to a Base64 representation.
    *
    * @param cert the certificate to encode.
    * @return A non-null Base64 representation of the certificate.
    * @throws CertificateEncodingException If the certificate cannot be
    * encoded.
    * @throws UnsupportedEncodingException If the ASCII charset is not
    * supported.
    */
   public static String toBase64(Certificate cert)
         throws CertificateEncodingException, UnsupportedEncodingException {
      // The DER encoding is Base64-encoded without chunking, so the result is one line with no
      // line breaks.
      return new String(Base64.encodeBase64(cert.getEncoded(), false), "ASCII");
   }

}
